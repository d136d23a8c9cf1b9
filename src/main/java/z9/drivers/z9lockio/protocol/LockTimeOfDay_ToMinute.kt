/*
 * Encodes a time of day to the minute as two unsigned bytes, hour then minute, and decodes them in
 * the same order.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer

class LockTimeOfDay_ToMinute(
    var hour: UByte = 0u,
    var minute: UByte = 0u
) : ProtocolSerializable, Serializable {

    override fun serialize(serializer: Serializer) {
        serializer.writeUByte(this.hour)
        serializer.writeUByte(this.minute)
    }

    override fun deserialize(deserializer: Deserializer) {
        // Bytes are stored as read with no range check, so any value up to 255 arrives in hour or
        // minute.
        this.hour = deserializer.readUByte()
        this.minute = deserializer.readUByte()
    }

    override fun toString(): String {
        var repr = "LockTimeOfDay_ToMinute ["
        repr +=" hour=$hour"
        repr +=" minute=$minute"
        repr += "]"
        return repr
    }

    companion object {
        const val MAX_SERIALIZED_LEN = 2
    }
}
