/*
 * Carries a lock's date-time config as packet content tagged with discriminator 9. serialize
 * writes the base content and then the config, and deserialize reads them in that order, rejecting
 * any other content type.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

/**
 * On-the-wire time-of-day resp content
 */
class LockGetTimeResp(
    var dateTimeConfig: LockDateTimeConfig = LockDateTimeConfig()
) : LockPacketContent(9) {
    @ExperimentalUnsignedTypes
    override fun serialize(serializer: Serializer) {
        // Pins the tag just before the base call, whatever contentType held until now.
        contentType = DISCRIMINATOR
        super.serialize(serializer)
        dateTimeConfig.serialize(serializer)
    }

    @ExperimentalUnsignedTypes
    override fun deserialize(deserializer: Deserializer) {
        super.deserialize(deserializer)
        if (contentType != DISCRIMINATOR) {
            throw SerializerException("INCORRECT_DISCRIMINATOR")
        }
        dateTimeConfig.deserialize(deserializer)
    }

    companion object {
        const val DISCRIMINATOR = 9.toByte()
        const val MAX_SERIALIZED_LEN = 21
    }

    override fun toString(): String {
        var ret = "LockGetTimeResp ["
        ret += " dateTimeConfig=$dateTimeConfig"
        ret += "]"
        return ret
    }
}
