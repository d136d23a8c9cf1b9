/*
 * Bundles a timestamp to the second with an optional time zone. Each nested part is encoded by its
 * own serialize and deserialize, on either side of a boolean presence flag.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable
import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer

class LockDateTimeConfig(
    var dateTime: LockDateTime_ToSecond = LockDateTime_ToSecond(),
    var timeZonePresent: Boolean = false,
    var timeZone: LockTimeZone = LockTimeZone()) : ProtocolSerializable, Serializable {

    companion object {
        const val MAX_SERIALIZED_LEN = 20
    }

    override fun serialize(serializer: Serializer) {
        this.dateTime.serialize(serializer)
        // The time zone is written even when timeZonePresent is false, so the layout stays fixed.
        // A reader must check the flag to know whether timeZone is meaningful.
        serializer.writeBoolean(this.timeZonePresent)
        this.timeZone.serialize(serializer)
    }

    override fun deserialize(deserializer: Deserializer) {
        // Fills the existing nested objects in place instead of replacing them.
        this.dateTime.deserialize(deserializer)
        this.timeZonePresent = deserializer.readBoolean()
        this.timeZone.deserialize(deserializer)
    }

    override fun toString(): String {
        var b = "LockDateTimeConfig ["
        b += " dateTime=" + this.dateTime
        b += " timeZonePresent=" + this.timeZonePresent
        b += " timeZone=" + this.timeZone
        b += "]"
        return b
    }


}
