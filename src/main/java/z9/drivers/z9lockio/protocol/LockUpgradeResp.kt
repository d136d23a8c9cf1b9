/*
 * Carries the lock's reply to a LockUpgradeReq, matched by requestId, with a signed 16-bit error
 * code. It follows the same pattern as the request: it writes discriminator 17 through the base
 * class before its own fields, and rejects any other content type on read.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockUpgradeResp(
    /**
     * Identifies the LockUpgradeReq to which this is a response.
     */
    var requestId: UShort = 0u,
    /**
     * Errors encountered with this request.
     */
    var errorCode: Short = 0
): LockPacketContent(17) {
    override fun serialize(serializer: Serializer) {
        // Stamped before the base class writes, so a reused object still goes out as 17.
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
        // Read as signed, so the error code can be negative, from -32768 to 32767.
        errorCode = deserializer.readShort()
    }

    companion object {
        /**
         * The fields written here take 2+2 = 4 of these 5 bytes.
         */
        const val MAX_SERIALIZED_LEN = 5
        const val DISCRIMINATOR: Byte = 17
    }

    override fun toString(): String {
        var retval: String = ("LockUpgradeResp [")
        retval += (" requestId=${requestId}")
        retval += (" errorCode=${errorCode}")
        retval += ("]")
        return retval
    }

}
