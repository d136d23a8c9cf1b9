/*
 * Encodes and decodes a holiday query reply: a request id, an error code and up to 64 LockHol
 * records after the LockPacketContent header tagged 31. serialize sets the tag, defers to the base
 * class, then writes both shorts, a one-byte count and the records. deserialize mirrors that
 * order, failing on a foreign tag or a count over 64.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockDbQueryResp_Hol (var requestId : Short = 0,
                           var errorCode : Short = 0,
                           var numHol : UByte = 0.toUByte(),
                           var hol : Array<LockHol> = arrayOf<LockHol>()
                           ) : LockPacketContent(DISCRIMINATOR) {


    companion object {
    	const val MAX_SERIALIZED_LEN = 838
        const val DISCRIMINATOR : Byte = 31
    }

    override fun serialize(serializer : Serializer) {
        // The tag is written back before super runs, so the base step always sees 31 whatever
        // contentType held before.
        contentType = DISCRIMINATOR
        super.serialize(serializer)
        serializer.writeShort(requestId)
        serializer.writeShort(errorCode)
        serializer.writeUByte(numHol)
        if (numHol.toInt() > 64) {
            throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
        }
        // Iterates over the count, not hol.size: with numHol = 3 and five entries, only the first
        // three go out, while a shorter array throws on indexing.
        for (i in 0..<numHol.toInt()) {
            hol[i].serialize(serializer)
        }
    }

    override fun deserialize(deserializer: Deserializer) {
        super.deserialize(deserializer)
        if (contentType != DISCRIMINATOR) {
            throw SerializerException("INCORRECT_DISCRIMINATOR")
        }
        requestId = deserializer.readShort()
        errorCode = deserializer.readShort()
        numHol = deserializer.readUByte()
        // A count byte of 65 to 255 throws here, before any LockHol is created.
        if (numHol.toInt() > 64) {
            throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
        }
        // A fresh array of default LockHol objects, one per count, replaces the old one and is
        // then filled in order.
        hol = Array<LockHol>(numHol.toInt(), {LockHol()})
        for (i in 0..<numHol.toInt()) {
            hol[i].deserialize(deserializer)
        }
    }

    override fun toString() : String {
        var desc = "LockDbQueryResp_Hol ["
        desc += " requestId="+requestId
        desc += " errorCode="+errorCode
        desc += " numHol="+numHol
        // This appends the JVM's default array text, not the LockHol contents.
        desc += " hol="+hol
        desc += "]"
        return desc
    }
}
