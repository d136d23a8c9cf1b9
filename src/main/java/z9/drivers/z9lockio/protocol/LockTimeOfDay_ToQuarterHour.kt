/*
 * Encodes a time of day as a count of quarter hours in a single unsigned byte, written and read
 * unchanged.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer

class LockTimeOfDay_ToQuarterHour(
    var quarterHour: UByte = 0u
) : ProtocolSerializable, Serializable {

    override fun serialize(serializer: Serializer) {
        serializer.writeUByte(this.quarterHour)
    }

    override fun deserialize(deserializer: Deserializer) {
        // The byte is taken as is, with no check against a day's length.
        this.quarterHour = deserializer.readUByte()
    }

    override fun toString(): String {
        var repr = "LockTimeOfDay_ToQuarterHour ["
        repr +=" quarterHour=$quarterHour"
        repr += "]"
        return repr
    }

    companion object {
        const val MAX_SERIALIZED_LEN = 1
    }
}
