/*
 * Holds one holiday span for access-time calendars as two minute-precision timestamps plus a type
 * byte. They are read and written in the fixed order start, stop, holTypes.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer

/**
 * Representation of a calendar for access times
 */
class LockHol(
    var start: LockDateTime_ToMinute =  LockDateTime_ToMinute(),
    var stop: LockDateTime_ToMinute =  LockDateTime_ToMinute(),
    /**
     * Holiday types, such as regional discrimination
     */
    var holTypes: UByte = 0U
) : ProtocolSerializable, Serializable {
    @ExperimentalUnsignedTypes
    override fun serialize(serializer: Serializer) {
        start.serialize(serializer)
        stop.serialize(serializer)
        serializer.writeUByte(holTypes)
    }

    @ExperimentalUnsignedTypes
    override fun deserialize(deserializer: Deserializer) {
        start.deserialize(deserializer)
        stop.deserialize(deserializer)
        // Fields are read in the exact order serialize writes them. The stream carries no field
        // tags, so swapping steps would misalign every later field.
        this.holTypes = deserializer.readUByte()
    }

    companion object {
        /**
         * Covers the one holTypes byte plus both timestamps.
         */
        const val MAX_SERIALIZED_LEN = 13
    }

    override fun toString(): String {
        var ret = "LockHol ["
        ret += " start=$start"
        ret += " stop=$stop"
        ret += " holTypes=$holTypes"
        ret += "]"
        return ret
    }
}
