/*
 * An empty packet content identified only by discriminator 26. serialize sets contentType to 26
 * before delegating to the base class. deserialize lets the base class read first, then rejects
 * anything whose contentType is not 26.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockConnectionTermination : LockPacketContent(DISCRIMINATOR) {

    companion object {
        const val MAX_SERIALIZED_LEN = 1
        const val DISCRIMINATOR: Byte = 26
    }

    override fun serialize(serializer: Serializer) {
        contentType = DISCRIMINATOR
        super.serialize(serializer)
    }

    override fun deserialize(deserializer: Deserializer) {
        super.deserialize(deserializer)
        if(contentType != DISCRIMINATOR) {
            throw SerializerException("INCORRECT_DISCRIMINATOR")
        }
    }

    override fun toString(): String {
        var b = StringBuilder()
        b.append("LockConnectionTermination [")
        b.append("]")
        return b.toString()
    }
}
