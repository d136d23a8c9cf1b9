/*
 * Carries the reply to an action request: the requestId it answers and a numeric errorCode. Each
 * is written and read as a two-byte short after the base packet content. Decoding throws
 * SerializerException when the base part yields a different tag.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockDevActionResp (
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
        if (contentType != DISCRIMINATOR) { throw SerializerException("INCORRECT_DISCRIMINATOR") }
        requestId = deserializer.readShort()
        errorCode = deserializer.readShort()
    }

    override fun toString(): String {
        var b: StringBuilder = StringBuilder()
        b.append("LockDevActionResp [")
        b.append(" requestId=")
        b.append(requestId)
        b.append(" errorCode=")
        b.append(errorCode)
         b.append("]")
        return b.toString()
    }

    companion object {
        /**
         * The two shorts add 4 bytes, and the fifth byte is left for the base-class part.
         */
        const val MAX_SERIALIZED_LEN: Int = 5
        const val DISCRIMINATOR: Byte = 23
    }
}
