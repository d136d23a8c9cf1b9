/*
 * Encodes and decodes a credential query reply: a request id, an error code and up to 16 LockCred
 * records behind the LockPacketContent header tagged 34. serialize stamps the tag, lets the base
 * class write first, then writes both shorts, a one-byte count and that many records. deserialize
 * reads the fields in the same order and rejects a wrong tag or a count above 16.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockDbQueryResp_Cred (var requestId : Short = 0,
                            var errorCode : Short = 0,
                            var numCred : UByte = 0.toUByte(),
                            var cred : Array<LockCred> = arrayOf<LockCred>()
                            ) : LockPacketContent(DISCRIMINATOR) {


    companion object {
    	const val MAX_SERIALIZED_LEN = 1238
        const val DISCRIMINATOR : Byte = 34
    }

    override fun serialize(serializer : Serializer) {
        // Restores the tag before the base class serializes, so a value assigned to contentType
        // elsewhere is not carried into that step.
        contentType = DISCRIMINATOR
        super.serialize(serializer)
        serializer.writeShort(requestId)
        serializer.writeShort(errorCode)
        serializer.writeUByte(numCred)
        if (numCred.toInt() > 16) {
            throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
        }
        // Only the first numCred entries are written. cred must hold at least that many or
        // indexing throws, and any extra entries are dropped.
        for (i in 0..<numCred.toInt()) {
            cred[i].serialize(serializer)
        }
    }

    override fun deserialize(deserializer: Deserializer) {
        super.deserialize(deserializer)
        if (contentType != DISCRIMINATOR) {
            throw SerializerException("INCORRECT_DISCRIMINATOR")
        }
        requestId = deserializer.readShort()
        errorCode = deserializer.readShort()
        numCred = deserializer.readUByte()
        // The check runs before allocation, so a count byte from 17 up to 255 fails instead of
        // building an oversized array.
        if (numCred.toInt() > 16) {
            throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
        }
        // Replaces any earlier array with numCred default LockCred objects, each then filled from
        // the stream in order; a count of 0 gives an empty array.
        cred = Array<LockCred>(numCred.toInt(), {LockCred()})
        for (i in 0..<numCred.toInt()) {
            cred[i].deserialize(deserializer)
        }
    }

    override fun toString() : String {
        var desc = "LockDbQueryResp_Cred ["
        desc += " requestId="+requestId
        desc += " errorCode="+errorCode
        desc += " numCred="+numCred
        // Concatenating an Array uses the JVM's default array text, which shows type and identity
        // hash rather than the elements.
        desc += " cred="+cred
        desc += "]"
        return desc
    }
}
