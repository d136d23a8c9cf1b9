/*
 * Holds one schedule element, made of start and stop times plus three single-byte fields, and
 * serializes it as a fixed sequence with no length prefix or bounds checks. deserialize reads the
 * fields back in the same order that serialize writes them, and start and stop use their own
 * serialize and deserialize.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer

class LockSchedElement (

    var start: LockTimeOfDay_ToQuarterHour = LockTimeOfDay_ToQuarterHour(),

    var stop: LockTimeOfDay_ToQuarterHour = LockTimeOfDay_ToQuarterHour(),

    var plusDays: UByte = 0u,

    var daysOfWeek: Byte = 0,

    var holTypes: UByte = 0u

) : ProtocolSerializable, Serializable {

    companion object {

        /**
         * Fixed size: the three single bytes written here plus whatever start and stop write must
         * total 5.
         */
        const val MAX_SERIALIZED_LEN = 5

    }

    override fun serialize(serializer: Serializer) {
        this.start.serialize(serializer)
        this.stop.serialize(serializer)
        serializer.writeUByte(this.plusDays)
        serializer.writeByte(this.daysOfWeek)
        serializer.writeUByte(this.holTypes)
    }

    override fun deserialize(deserializer: Deserializer){
        this.start.deserialize(deserializer)
        this.stop.deserialize(deserializer)
        this.plusDays = deserializer.readUByte()
        this.daysOfWeek = deserializer.readByte()
        this.holTypes = deserializer.readUByte()
    }

    override fun toString(): String {
        var b = "LockSchedElement ["
        b = b + " start=" + this.start
        b = b + " stop=" + this.stop
        b = b + " plusDays=" + this.plusDays
        b = b + " daysOfWeek=" + this.daysOfWeek
        b = b + " holTypes=" + this.holTypes
        b = b + "]"
        return b
    }

}
