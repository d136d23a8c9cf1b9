/*
 * Defines a packet content type with no fields of its own, so its encoded form is only the base
 * part with its tag, which fits the one-byte length limit. Decoding only checks that the tag
 * equals this discriminator.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockDevStateRecordControl : LockPacketContent(DISCRIMINATOR) {
    override fun serialize(serializer: Serializer) {
        contentType = DISCRIMINATOR
        super.serialize(serializer)
    }

    override fun deserialize(deserializer: Deserializer) {
        super.deserialize(deserializer)
        if (contentType != DISCRIMINATOR) { throw SerializerException("INCORRECT_DISCRIMINATOR") }
    }

    override fun toString(): String {
        var b: StringBuilder = StringBuilder()
        b.append("LockDevStateRecordControl [")
         b.append("]")
        return b.toString()
    }

    companion object {
        const val MAX_SERIALIZED_LEN: Int = 1
        const val DISCRIMINATOR: Byte = 6
    }
}
