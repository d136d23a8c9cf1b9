/*
 * Lock packet content tagged with discriminator 25 that carries only a request id and an error
 * code, each as a short. serialize stamps the tag before the base content writes it. deserialize
 * checks the tag that the base content read, then reads the two shorts in the order they were
 * written.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockPolicyAssertionResp(
        var requestId: Short = 0,
        var errorCode: Short = 0
) : LockPacketContent(DISCRIMINATOR) {
    override fun serialize(serializer: Serializer) {
        contentType = DISCRIMINATOR
        super.serialize(serializer)
        serializer.writeShort(requestId)
        serializer.writeShort(errorCode)
    }

    override fun deserialize(deserializer: Deserializer) {
        super.deserialize(deserializer)
        if (contentType != DISCRIMINATOR) throw SerializerException("INCORRECT_DISCRIMINATOR")
        requestId = deserializer.readShort()
        errorCode = deserializer.readShort()
    }

    override fun toString(): String {
        var result = "LockPolicyAssertionResp ["
        result += " requestId=" + requestId
        result += " errorCode=" + errorCode
        result += "]"
        return result
    }

    companion object {
        const val MAX_SERIALIZED_LEN = 5
        const val DISCRIMINATOR = 25.toByte()
    }
}
