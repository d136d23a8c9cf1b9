/*
 * Holds a lock mode and six boolean flags, and writes them to or reads them from the protocol byte
 * stream through the ProtocolSerializable serialize and deserialize calls. The mode is written as
 * its enum ordinal in one unsigned byte. The flags follow in pairs, with each set flag ahead of
 * its value. deserialize must read the fields in exactly the order serialize writes them, and it
 * overwrites every property of this same instance.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockPolicyAssertion(
        var mode: LockMode = LockMode.values()[0],
        var setDoorForcedMasking: Boolean = false,
        var doorForcedMasking: Boolean = false,
        var setDoorHeldMasking: Boolean = false,
        var doorHeldMasking: Boolean = false,
        var setPrivacy: Boolean = false,
        var privacy: Boolean = false
) : ProtocolSerializable, Serializable {
    override fun serialize(serializer: Serializer) {
        serializer.writeUByte(mode.ordinal.toUByte())
        serializer.writeBoolean(setDoorForcedMasking)
        serializer.writeBoolean(doorForcedMasking)
        serializer.writeBoolean(setDoorHeldMasking)
        serializer.writeBoolean(doorHeldMasking)
        serializer.writeBoolean(setPrivacy)
        serializer.writeBoolean(privacy)
    }

    override fun deserialize(deserializer: Deserializer) {
        // mode
        run {
            // The unsigned byte gives an ordinal in 0..255. Any ordinal at or past the number of
            // LockMode constants is unknown, and the deserializer's flag chooses between falling
            // back to the first constant and throwing.
            val ordinal = deserializer.readUByte().toInt() and 0xff
            if (ordinal < 0 || ordinal >= LockMode.values().size) {
                if (deserializer.interpretOutOfRangeEnumsAsOrdinalZero) {
                    mode = LockMode.values()[0]
                } else throw SerializerException("LockMode out of range: $ordinal")
            } else mode = LockMode.values()[ordinal]
        }
        setDoorForcedMasking = deserializer.readBoolean()
        doorForcedMasking = deserializer.readBoolean()
        setDoorHeldMasking = deserializer.readBoolean()
        doorHeldMasking = deserializer.readBoolean()
        setPrivacy = deserializer.readBoolean()
        privacy = deserializer.readBoolean()
    }

    override fun toString(): String {
        var result = "LockPolicyAssertion ["
        result += " mode=" + mode
        result += " setDoorForcedMasking=" + setDoorForcedMasking
        result += " doorForcedMasking=" + doorForcedMasking
        result += " setDoorHeldMasking=" + setDoorHeldMasking
        result += " doorHeldMasking=" + doorHeldMasking
        result += " setPrivacy=" + setPrivacy
        result += " privacy=" + privacy
        result += "]"
        return result
    }

    companion object {
        const val MAX_SERIALIZED_LEN = 7
    }
}
