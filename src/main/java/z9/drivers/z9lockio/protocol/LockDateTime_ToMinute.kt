/*
 * Holds a timestamp to the minute and encodes it as year, month, day, hour and minute. This is
 * LockDate's layout with two fields added at the end.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable
import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer

class LockDateTime_ToMinute(
    var year: UShort = 0u,
    var month: UByte = 0u,
    var day: UByte = 0u,
    var hour: UByte = 0u,
    var minute: UByte = 0u) : ProtocolSerializable, Serializable {

    companion object {
        /**
         * The year goes through writeUShort and the other four fields through writeUByte. Keep
         * this limit in step if a field is added or widened.
         */
        const val MAX_SERIALIZED_LEN = 6
    }

    override fun serialize(serializer: Serializer) {
        serializer.writeUShort(this.year)
        serializer.writeUByte(this.month)
        serializer.writeUByte(this.day)
        serializer.writeUByte(this.hour)
        serializer.writeUByte(this.minute)
    }

    /**
     * Must read in exactly the order serialize writes. Swapping hour and minute here would
     * silently exchange them in every decoded message.
     */
    override fun deserialize(deserializer: Deserializer) {
        this.year = deserializer.readUShort()
        this.month = deserializer.readUByte()
        this.day = deserializer.readUByte()
        this.hour = deserializer.readUByte()
        this.minute = deserializer.readUByte()
    }

    override fun toString(): String {
        var b = "LockDateTime_ToMinute ["
        b += " year=" + this.year
        b += " month=" + this.month
        b += " day=" + this.day
        b += " hour=" + this.hour
        b += " minute=" + this.minute
        b += "]"
        return b
    }


}
