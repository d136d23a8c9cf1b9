/*
 * Carries the reply to a chunk write, holding only the request id it answers and an error code.
 * serialize stamps this type's tag before the base class writes its header, and deserialize
 * refuses any other tag.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockPushFileChunkResp(
    var requestId: UShort = 0u,
    var errorCode: Short = 0,
) : LockPacketContent(DISCRIMINATOR) {

    companion object {
        /**
         * The request id and error code take 4 bytes, which leaves one of the 5 for the base
         * class.
         */
        const val MAX_SERIALIZED_LEN = 5
        const val DISCRIMINATOR: Byte = 13
    }

    override fun serialize(serializer: Serializer) {
        contentType = DISCRIMINATOR
        super.serialize(serializer)
        serializer.writeUShort(requestId)
        serializer.writeShort(errorCode)
    }

    override fun deserialize(deserializer: Deserializer) {
        super.deserialize(deserializer)
        if (contentType != DISCRIMINATOR) {
            throw SerializerException("INCORRECT_DISCRIMINATOR")
        }
        requestId = deserializer.readUShort()
        errorCode = deserializer.readShort()
    }

    override fun toString(): String {
        var b = "LockPushFileChunkResp ["
        b += " requestId=" + requestId.toString()
        b += " errorCode=" + errorCode
        b += "]"
        return b
    }
}
