/*
 * Encodes and decodes a schedule query reply: a request id, an error code and at most 15 LockSched
 * records after the LockPacketContent header tagged 32. serialize fixes the tag, runs the base
 * class, then writes both shorts, a one-byte count and each record. deserialize reads back in the
 * same order, rejecting a different tag or a count over 15.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockDbQueryResp_Sched (var requestId : Short = 0,
                             var errorCode : Short = 0,
                             var numSched : UByte = 0.toUByte(),
                             var sched : Array<LockSched> = arrayOf<LockSched>()
                             ) : LockPacketContent(DISCRIMINATOR) {


    companion object {
    	const val MAX_SERIALIZED_LEN = 861
        const val DISCRIMINATOR : Byte = 32
    }

    override fun serialize(serializer : Serializer) {
        // Setting the tag first ensures the base serialization uses 32 even if contentType was
        // reassigned.
        contentType = DISCRIMINATOR
        super.serialize(serializer)
        serializer.writeShort(requestId)
        serializer.writeShort(errorCode)
        serializer.writeUByte(numSched)
        if (numSched.toInt() > 15) {
            throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
        }
        // The loop bound is numSched, so sched needs at least that many elements or indexing
        // throws. With numSched = 2, two LockSched encodings follow the count byte.
        for (i in 0..<numSched.toInt()) {
            sched[i].serialize(serializer)
        }
    }

    override fun deserialize(deserializer: Deserializer) {
        super.deserialize(deserializer)
        if (contentType != DISCRIMINATOR) {
            throw SerializerException("INCORRECT_DISCRIMINATOR")
        }
        requestId = deserializer.readShort()
        errorCode = deserializer.readShort()
        numSched = deserializer.readUByte()
        // The limit is checked before allocation, so a count byte of 16 to 255 throws instead of
        // producing an array.
        if (numSched.toInt() > 15) {
            throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
        }
        // Each slot gets a new default LockSched, which then deserializes itself from the stream
        // in index order.
        sched = Array<LockSched>(numSched.toInt(), {LockSched()})
        for (i in 0..<numSched.toInt()) {
            sched[i].deserialize(deserializer)
        }
    }

    override fun toString() : String {
        var desc = "LockDbQueryResp_Sched ["
        desc += " requestId="+requestId
        desc += " errorCode="+errorCode
        desc += " numSched="+numSched
        // Array concatenation yields the JVM default array text, not the schedule entries.
        desc += " sched="+sched
        desc += "]"
        return desc
    }
}
