/*
 * Configures when the lock asks a host for a grant decision, how long it waits, and what it does
 * without an answer, as three single bytes. Enum fields travel as ordinals and are range-checked
 * on read, so reordering or inserting enum constants changes their wire values.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

/**
 * Config of host-mediated decision-making
 */
class LockHostGrantConfig(
    var initiationMode: LockHostGrantInitiationMode = LockHostGrantInitiationMode.values()[0],
    var timeout: UByte = 0U,
    var fallbackMode: LockHostGrantFallbackMode = LockHostGrantFallbackMode.values()[0]
) : ProtocolSerializable, Serializable {
    @ExperimentalUnsignedTypes
    override fun serialize(serializer: Serializer) {
        serializer.writeUByte(initiationMode.ordinal.toUByte())
        serializer.writeUByte(timeout)
        serializer.writeUByte(fallbackMode.ordinal.toUByte())
    }

    @ExperimentalUnsignedTypes
    override fun deserialize(deserializer: Deserializer) {
        // readUByte yields 0 to 255, so only the upper bound can fail. For example, a byte of 3 is
        // past ALWAYS at index 2: it becomes NEVER when interpretOutOfRangeEnumsAsOrdinalZero is
        // set and throws otherwise.
        var i = deserializer.readUByte().toInt()
        if (i < 0 || i >= LockHostGrantInitiationMode.values().size) {
            if (deserializer.interpretOutOfRangeEnumsAsOrdinalZero) {
                i = 0
            } else {
                throw SerializerException("LockHostGrantInitiationMode out of range: $i")
            }
        }
        initiationMode = LockHostGrantInitiationMode.values()[i]
        // timeout is taken raw, so any value from 0 to 255 is accepted.
        timeout = deserializer.readUByte()

        i = deserializer.readUByte().toInt()
        if (i < 0 || i >= LockHostGrantFallbackMode.values().size) {
            if (deserializer.interpretOutOfRangeEnumsAsOrdinalZero) {
                i = 0
            } else {
                throw SerializerException("LockHostGrantFallbackMode out of range: $i")
            }
        }
        fallbackMode = LockHostGrantFallbackMode.values()[i]
    }

    companion object {
        /**
         * One byte per field, so 3 in total.
         */
        const val MAX_SERIALIZED_LEN = UByte.SIZE_BYTES * 3
    }

    override fun toString(): String {
        var ret = "LockHostGrantConfig ["
        ret += " initiationMode=$initiationMode"
        ret += " timeout=$timeout"
        ret += " fallbackMode=$fallbackMode"
        ret += "]"
        return ret
    }
}
