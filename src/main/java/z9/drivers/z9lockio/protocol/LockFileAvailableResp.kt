package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockFileAvailableResp(
    var requestId: UShort = 0u,
    var errorCode: Short = 0
) : LockPacketContent(DISCRIMINATOR) {
    companion object {
        /**
         * 5 bytes = 1 base byte + 2 requestId + 2 errorCode.
         */
        const val MAX_SERIALIZED_LEN: Int = 5
        const val DISCRIMINATOR: Byte = 49.toByte()
    }

    override fun serialize(serializer: Serializer) {
        contentType = DISCRIMINATOR
        super.serialize(serializer)
        serializer.writeUShort(requestId)
        serializer.writeShort(errorCode)
    }

    override fun deserialize(deserializer: Deserializer) {
        super.deserialize(deserializer)
        if (contentType != DISCRIMINATOR) { throw SerializerException("INCORRECT_DISCRIMINATOR") }
        requestId = deserializer.readUShort()
        // Signed, unlike requestId, and read in the order it was written.
        errorCode = deserializer.readShort()
    }

    override fun toString(): String {
		var ret = "LockFileAvailableResp ["
		ret += " requestId=" +  requestId
		ret += " errorCode=" +  errorCode
		ret += "]"
		return  ret
	}
}
