/*
 * Holds a lock's status snapshot: its mode, nine condition flags and a battery level. Both methods
 * must keep one identical field order. The mode travels as its enum ordinal in one unsigned byte.
 * An unknown ordinal either throws or falls back to the first LockMode, as the deserializer's flag
 * decides.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockStatus(
    var mode: LockMode = z9.drivers.z9lockio.protocol.LockMode.values()[0],
    var tamper: Boolean = false,
    var batteryLow: Boolean = false,
    var batteryCritical: Boolean = false,
    var unlocked: Boolean = false,
    var open: Boolean = false,
    var forced: Boolean = false,
    var held: Boolean = false,
    var deadboltExtended: Boolean = false,
    var privacy: Boolean = false,
    var batteryLevel: Short = 0
) : ProtocolSerializable, Serializable {

    override fun serialize(serializer: Serializer) {
        // The wire value is the ordinal, so reordering or inserting LockMode constants changes
        // what existing peers decode.
        serializer.writeUByte(this.mode.ordinal.toUByte())
        serializer.writeBoolean(this.tamper)
        serializer.writeBoolean(this.batteryLow)
        serializer.writeBoolean(this.batteryCritical)
        serializer.writeBoolean(this.unlocked)
        serializer.writeBoolean(this.open)
        serializer.writeBoolean(this.forced)
        serializer.writeBoolean(this.held)
        serializer.writeBoolean(this.deadboltExtended)
        serializer.writeBoolean(this.privacy)
        serializer.writeShort(this.batteryLevel)
    }

    override fun deserialize(deserializer: Deserializer) {
        val modeId = deserializer.readUByte().toInt()
        // With, say, five modes, a byte of 5 is out of range. It throws unless
        // interpretOutOfRangeEnumsAsOrdinalZero is set, in which case mode becomes
        // LockMode.values()[0].
        if (modeId < 0 || modeId >= LockMode.values().size) {
            if (!deserializer.interpretOutOfRangeEnumsAsOrdinalZero) {
                throw SerializerException("LockMode out of range: $modeId")
            } else { // use ordinal 0
                this.mode = z9.drivers.z9lockio.protocol.LockMode.values()[0]
            }
        } else {
            this.mode = z9.drivers.z9lockio.protocol.LockMode.values()[modeId]
        }
        // Flags are read in the same order serialize writes them, so swapping two lines here
        // silently swaps their meaning.
        this.tamper = deserializer.readBoolean()
        this.batteryLow = deserializer.readBoolean()
        this.batteryCritical = deserializer.readBoolean()
        this.unlocked = deserializer.readBoolean()
        this.open = deserializer.readBoolean()
        this.forced = deserializer.readBoolean()
        this.held = deserializer.readBoolean()
        this.deadboltExtended = deserializer.readBoolean()
        this.privacy = deserializer.readBoolean()
        this.batteryLevel = deserializer.readShort()
    }

    override fun toString(): String {
        var repr = "LockStatus ["
        repr +=" mode=$mode"
        repr +=" tamper=$tamper"
        repr +=" batteryLow=$batteryLow"
        repr +=" batteryCritical=$batteryCritical"
        repr +=" unlocked=$unlocked"
        repr +=" open=$open"
        repr +=" forced=$forced"
        repr +=" held=$held"
        repr +=" deadboltExtended=$deadboltExtended"
        repr +=" privacy=$privacy"
        repr +=" batteryLevel=$batteryLevel"
        repr += "]"
        return repr
    }

    companion object {
        /**
         * This equals 1 mode byte plus 9 flags plus 2 for batteryLevel, assuming one byte per flag
         * and two per short.
         */
        const val MAX_SERIALIZED_LEN = 12
    }
}
