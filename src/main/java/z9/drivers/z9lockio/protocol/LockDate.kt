/*
 * Carries a calendar date as year, month and day, and writes them to the protocol stream in that
 * order and reads them back in the same order.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable
import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer

/**
 * Values are stored as given, with no range check, so the default 0/0/0 and any out-of-range month
 * or day pass through serialize unchanged.
 */
class LockDate(
    var year: UShort = 0u,
    var month: UByte = 0u,
    var day: UByte = 0u) : ProtocolSerializable, Serializable {

    companion object {
        const val MAX_SERIALIZED_LEN = 4
    }

    override fun serialize(serializer: Serializer) {
        serializer.writeUShort(this.year)
        serializer.writeUByte(this.month)
        serializer.writeUByte(this.day)
    }

    override fun deserialize(deserializer: Deserializer) {
        this.year = deserializer.readUShort()
        this.month = deserializer.readUByte()
        this.day = deserializer.readUByte()
    }

    override fun toString(): String {
        var b = "LockDate ["
        b += " year=" + this.year
        b += " month=" + this.month
        b += " day=" + this.day
        b += "]"
        return b
    }


}
