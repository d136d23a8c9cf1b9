/*
 * Encodes and decodes a schedule-policy query reply: a request id, an error code and up to 8
 * LockSchedPolicy records behind the LockPacketContent header tagged 33. serialize stamps the tag
 * and lets the base class write, then writes both shorts, a one-byte count and the records.
 * deserialize reads in the same order and throws SerializerException on a wrong tag or a count
 * above 8.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockDbQueryResp_SchedPolicy (var requestId : Short = 0,
                                   var errorCode : Short = 0,
                                   var numSchedPolicy : UByte = 0.toUByte(),
                                   var schedPolicy : Array<LockSchedPolicy> = arrayOf<LockSchedPolicy>()
                                   ) : LockPacketContent(DISCRIMINATOR) {


    companion object {
    	const val MAX_SERIALIZED_LEN = 478
        const val DISCRIMINATOR : Byte = 33
    }

    override fun serialize(serializer : Serializer) {
        // Reassigned before the base class writes, so the tag step uses 33 regardless of earlier
        // changes to contentType.
        contentType = DISCRIMINATOR
        super.serialize(serializer)
        serializer.writeShort(requestId)
        serializer.writeShort(errorCode)
        serializer.writeUByte(numSchedPolicy)
        if (numSchedPolicy.toInt() > 8) {
            throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
        }
        // Writes entries 0 to numSchedPolicy-1 only, so schedPolicy.size must be at least the
        // count. With a count of 8 and an array of 8 all are sent, but an array of 7 throws on the
        // last index.
        for (i in 0..<numSchedPolicy.toInt()) {
            schedPolicy[i].serialize(serializer)
        }
    }

    override fun deserialize(deserializer: Deserializer) {
        super.deserialize(deserializer)
        if (contentType != DISCRIMINATOR) {
            throw SerializerException("INCORRECT_DISCRIMINATOR")
        }
        requestId = deserializer.readShort()
        errorCode = deserializer.readShort()
        numSchedPolicy = deserializer.readUByte()
        // Guarding before allocation means a count byte of 9 to 255 fails fast without creating
        // any policy objects.
        if (numSchedPolicy.toInt() > 8) {
            throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
        }
        // Builds a new array of default LockSchedPolicy objects sized to the count, each
        // overwritten from the stream in order.
        schedPolicy = Array<LockSchedPolicy>(numSchedPolicy.toInt(), {LockSchedPolicy()})
        for (i in 0..<numSchedPolicy.toInt()) {
            schedPolicy[i].deserialize(deserializer)
        }
    }

    override fun toString() : String {
        var desc = "LockDbQueryResp_SchedPolicy ["
        desc += " requestId="+requestId
        desc += " errorCode="+errorCode
        desc += " numSchedPolicy="+numSchedPolicy
        // Shows the JVM default array text rather than each policy.
        desc += " schedPolicy="+schedPolicy
        desc += "]"
        return desc
    }
}
