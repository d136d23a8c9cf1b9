/*
 * Holds a set of yes/no permissions for lock actions and lock-mode changes, and turns them into
 * and back from the protocol's binary form. serialize writes the fourteen flags one after another
 * through the Serializer, and deserialize reads them back in the same fixed order into the same
 * object. That shared order is the wire format, so the two methods and the constant must change
 * together. The class also supports Java serialization and has a readable toString for logging.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer

/**
 * Every flag defaults to false, so an instance built with no arguments denies every action. The
 * flags are var because deserialize fills an existing instance in place rather than building a new
 * one.
 */
class LockDevActionPermissions(
    var allow_MOMENTARY_UNLOCK : Boolean = false,
    var allow_RESET_LOCK_MODE : Boolean = false,

    var allow_SET_LOCK_MODE_STATIC_STATE_UNLOCKED : Boolean = false,
    var allow_SET_LOCK_MODE_STATIC_STATE_LOCKED : Boolean = false,

    var allow_SET_LOCK_MODE_CARD_ONLY : Boolean = false,
    var allow_SET_LOCK_MODE_CARD_AND_CONFIRMING_PIN : Boolean = false,
    var allow_SET_LOCK_MODE_UNIQUE_PIN_ONLY : Boolean = false,
    var allow_SET_LOCK_MODE_CARD_ONLY_OR_UNIQUE_PIN : Boolean = false,

    var allow_SET_LOCK_MODE_EMERGENCY_STATIC_STATE_UNLOCKED : Boolean = false,
    var allow_SET_LOCK_MODE_EMERGENCY_STATIC_STATE_LOCKED : Boolean = false,

    var allow_SET_LOCK_MODE_FIRST_CRED_UNLOCK_CARD_ONLY : Boolean = false,
    var allow_SET_LOCK_MODE_FIRST_CRED_UNLOCK_CARD_AND_CONFIRMING_PIN : Boolean = false,
    var allow_SET_LOCK_MODE_FIRST_CRED_UNLOCK_UNIQUE_PIN_ONLY : Boolean = false,
    var allow_SET_LOCK_MODE_FIRST_CRED_UNLOCK_CARD_ONLY_OR_UNIQUE_PIN : Boolean = false
) : ProtocolSerializable, Serializable {

    /**
     * Writes the flags strictly in constructor order, one writeBoolean each, with no count or tag.
     * For example, an instance with only allow_RESET_LOCK_MODE set to true goes out as false,
     * true, then twelve false values. Inserting or reordering a line here changes the format for
     * every peer.
     */
    override fun serialize(serializer: Serializer) {
        serializer.writeBoolean(allow_MOMENTARY_UNLOCK)
        serializer.writeBoolean(allow_RESET_LOCK_MODE)
        serializer.writeBoolean(allow_SET_LOCK_MODE_STATIC_STATE_UNLOCKED)
        serializer.writeBoolean(allow_SET_LOCK_MODE_STATIC_STATE_LOCKED)
        serializer.writeBoolean(allow_SET_LOCK_MODE_CARD_ONLY)
        serializer.writeBoolean(allow_SET_LOCK_MODE_CARD_AND_CONFIRMING_PIN)
        serializer.writeBoolean(allow_SET_LOCK_MODE_UNIQUE_PIN_ONLY)
        serializer.writeBoolean(allow_SET_LOCK_MODE_CARD_ONLY_OR_UNIQUE_PIN)
        serializer.writeBoolean(allow_SET_LOCK_MODE_EMERGENCY_STATIC_STATE_UNLOCKED)
        serializer.writeBoolean(allow_SET_LOCK_MODE_EMERGENCY_STATIC_STATE_LOCKED)
        serializer.writeBoolean(allow_SET_LOCK_MODE_FIRST_CRED_UNLOCK_CARD_ONLY)
        serializer.writeBoolean(allow_SET_LOCK_MODE_FIRST_CRED_UNLOCK_CARD_AND_CONFIRMING_PIN)
        serializer.writeBoolean(allow_SET_LOCK_MODE_FIRST_CRED_UNLOCK_UNIQUE_PIN_ONLY)
        serializer.writeBoolean(allow_SET_LOCK_MODE_FIRST_CRED_UNLOCK_CARD_ONLY_OR_UNIQUE_PIN)
    }

    /**
     * Reads the values back positionally, in the same order serialize wrote them. If one read is
     * moved, every flag after it lands in the wrong field with no error. The method overwrites all
     * fourteen fields, so any earlier values on this instance are lost.
     */
    override fun deserialize(deserializer: Deserializer) {
        allow_MOMENTARY_UNLOCK = deserializer.readBoolean()
        allow_RESET_LOCK_MODE = deserializer.readBoolean()
        allow_SET_LOCK_MODE_STATIC_STATE_UNLOCKED = deserializer.readBoolean()
        allow_SET_LOCK_MODE_STATIC_STATE_LOCKED = deserializer.readBoolean()
        allow_SET_LOCK_MODE_CARD_ONLY = deserializer.readBoolean()
        allow_SET_LOCK_MODE_CARD_AND_CONFIRMING_PIN = deserializer.readBoolean()
        allow_SET_LOCK_MODE_UNIQUE_PIN_ONLY = deserializer.readBoolean()
        allow_SET_LOCK_MODE_CARD_ONLY_OR_UNIQUE_PIN = deserializer.readBoolean()
        allow_SET_LOCK_MODE_EMERGENCY_STATIC_STATE_UNLOCKED = deserializer.readBoolean()
        allow_SET_LOCK_MODE_EMERGENCY_STATIC_STATE_LOCKED = deserializer.readBoolean()
        allow_SET_LOCK_MODE_FIRST_CRED_UNLOCK_CARD_ONLY = deserializer.readBoolean()
        allow_SET_LOCK_MODE_FIRST_CRED_UNLOCK_CARD_AND_CONFIRMING_PIN = deserializer.readBoolean()
        allow_SET_LOCK_MODE_FIRST_CRED_UNLOCK_UNIQUE_PIN_ONLY = deserializer.readBoolean()
        allow_SET_LOCK_MODE_FIRST_CRED_UNLOCK_CARD_ONLY_OR_UNIQUE_PIN = deserializer.readBoolean()
    }

    /**
     * Builds a bracketed list of name=value pairs, each with a leading space, by repeated string
     * concatenation. The result contains only flag values, no other data.
     */
    override fun toString(): String {
        var b = "LockDevActionPermissions ["
        b += " allow_MOMENTARY_UNLOCK=$allow_MOMENTARY_UNLOCK"
        b += " allow_RESET_LOCK_MODE=$allow_RESET_LOCK_MODE"
        b += " allow_SET_LOCK_MODE_STATIC_STATE_UNLOCKED=$allow_SET_LOCK_MODE_STATIC_STATE_UNLOCKED"
        b += " allow_SET_LOCK_MODE_STATIC_STATE_LOCKED=$allow_SET_LOCK_MODE_STATIC_STATE_LOCKED"
        b += " allow_SET_LOCK_MODE_CARD_ONLY=$allow_SET_LOCK_MODE_CARD_ONLY"
        b += " allow_SET_LOCK_MODE_CARD_AND_CONFIRMING_PIN=$allow_SET_LOCK_MODE_CARD_AND_CONFIRMING_PIN"
        b += " allow_SET_LOCK_MODE_UNIQUE_PIN_ONLY=$allow_SET_LOCK_MODE_UNIQUE_PIN_ONLY"
        b += " allow_SET_LOCK_MODE_CARD_ONLY_OR_UNIQUE_PIN=$allow_SET_LOCK_MODE_CARD_ONLY_OR_UNIQUE_PIN"
        b += " allow_SET_LOCK_MODE_EMERGENCY_STATIC_STATE_UNLOCKED=$allow_SET_LOCK_MODE_EMERGENCY_STATIC_STATE_UNLOCKED"
        b += " allow_SET_LOCK_MODE_EMERGENCY_STATIC_STATE_LOCKED=$allow_SET_LOCK_MODE_EMERGENCY_STATIC_STATE_LOCKED"
        b += " allow_SET_LOCK_MODE_FIRST_CRED_UNLOCK_CARD_ONLY=$allow_SET_LOCK_MODE_FIRST_CRED_UNLOCK_CARD_ONLY"
        b += " allow_SET_LOCK_MODE_FIRST_CRED_UNLOCK_CARD_AND_CONFIRMING_PIN=$allow_SET_LOCK_MODE_FIRST_CRED_UNLOCK_CARD_AND_CONFIRMING_PIN"
        b += " allow_SET_LOCK_MODE_FIRST_CRED_UNLOCK_UNIQUE_PIN_ONLY=$allow_SET_LOCK_MODE_FIRST_CRED_UNLOCK_UNIQUE_PIN_ONLY"
        b += " allow_SET_LOCK_MODE_FIRST_CRED_UNLOCK_CARD_ONLY_OR_UNIQUE_PIN=$allow_SET_LOCK_MODE_FIRST_CRED_UNLOCK_CARD_ONLY_OR_UNIQUE_PIN"
        b += "]"
        return b
    }

    companion object {
        /**
         * Equals the fourteen writeBoolean calls in serialize, one per flag. It must be raised in
         * step if a flag is added to the wire format.
         */
        const val MAX_SERIALIZED_LEN = 14
    }
}
