/*
 * Encodes a time of day to the second as three unsigned bytes in hour, minute, second order. It is
 * the to-minute form with one more field.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer

class LockTimeOfDay_ToSecond(
    var hour: UByte = 0u,
    var minute: UByte = 0u,
    var second: UByte = 0u
) : ProtocolSerializable, Serializable {

    override fun serialize(serializer: Serializer) {
        serializer.writeUByte(this.hour)
        serializer.writeUByte(this.minute)
        serializer.writeUByte(this.second)
    }

    override fun deserialize(deserializer: Deserializer) {
        // Read order must match serialize. Values are stored unchecked, so out-of-range bytes such
        // as a minute of 75 pass through.
        this.hour = deserializer.readUByte()
        this.minute = deserializer.readUByte()
        this.second = deserializer.readUByte()
    }

    override fun toString(): String {
        var repr = "LockTimeOfDay_ToSecond ["
        repr +=" hour=$hour"
        repr +=" minute=$minute"
        repr +=" second=$second"
        repr += "]"
        return repr
    }

    companion object {
        const val MAX_SERIALIZED_LEN = 3
    }
}
