/*
 * Wraps one LockStatus as packet content. After the base part, serialization is handed entirely to
 * the status object, which is decoded in place rather than replaced.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockDevStateRecord (
    var status: LockStatus = LockStatus()
) : LockPacketContent(DISCRIMINATOR) {
    override fun serialize(serializer: Serializer) {
        contentType = DISCRIMINATOR
        super.serialize(serializer)
        status.serialize(serializer)
    }

    override fun deserialize(deserializer: Deserializer) {
        super.deserialize(deserializer)
        if (contentType != DISCRIMINATOR) { throw SerializerException("INCORRECT_DISCRIMINATOR") }
        // Fills the existing status instance, so any caller holding a reference to it sees the
        // decoded values.
        status.deserialize(deserializer)
    }

    override fun toString(): String {
        var b: StringBuilder = StringBuilder()
        b.append("LockDevStateRecord [")
        b.append(" status=")
        b.append(status)
         b.append("]")
        return b.toString()
    }

    companion object {
        const val MAX_SERIALIZED_LEN: Int = 13
        const val DISCRIMINATOR: Byte = 7
    }
}
