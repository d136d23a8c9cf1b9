/*
 * Holds nine permission flags for a lock credential and moves them to and from a byte stream
 * through the shared `Serializer`/`Deserializer` protocol. `serialize` writes the flags in a fixed
 * order, and `deserialize` reads them back in the same order into the existing instance,
 * overwriting every field. Because the wire format carries no field tags, position alone decides
 * which value lands in which flag. The class is also `java.io.Serializable`.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable
import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer

/**
 * The constructor parameter order is also the wire order that `serialize` and `deserialize`
 * repeat. Every flag defaults to false, so a fresh instance grants no action.
 */
public class LockCredActions(
	public var access: Boolean = false,
	public var setLockMode_STATIC_STATE_UNLOCKED: Boolean = false,
	public var setLockMode_EMERGENCY_STATIC_STATE_UNLOCKED: Boolean = false,
	public var setLockMode_STATIC_STATE_LOCKED: Boolean = false,
	public var setLockMode_EMERGENCY_STATIC_STATE_LOCKED: Boolean = false,
	public var cancelLockMode_STATIC_STATE_UNLOCKED: Boolean = false,
	public var cancelLockMode_EMERGENCY_STATIC_STATE_UNLOCKED: Boolean = false,
	public var cancelLockMode_STATIC_STATE_LOCKED: Boolean = false,
	public var cancelLockMode_EMERGENCY_STATIC_STATE_LOCKED: Boolean = false
) : ProtocolSerializable, Serializable {

    companion object {
        /**
         * Equals the count of flags written by `serialize`, one `writeBoolean` each. Adding or
         * removing a flag needs this value changed with it.
         */
        const val MAX_SERIALIZED_LEN: Int = 9
    }

    /**
     * Writes `access` first, then the four set-mode flags, then the four cancel-mode flags.
     * Reordering any line changes the byte layout that readers expect.
     */
    public override fun serialize(serializer: Serializer) {
        serializer.writeBoolean(access)
        serializer.writeBoolean(setLockMode_STATIC_STATE_UNLOCKED)
        serializer.writeBoolean(setLockMode_EMERGENCY_STATIC_STATE_UNLOCKED)
        serializer.writeBoolean(setLockMode_STATIC_STATE_LOCKED)
        serializer.writeBoolean(setLockMode_EMERGENCY_STATIC_STATE_LOCKED)
        serializer.writeBoolean(cancelLockMode_STATIC_STATE_UNLOCKED)
        serializer.writeBoolean(cancelLockMode_EMERGENCY_STATIC_STATE_UNLOCKED)
        serializer.writeBoolean(cancelLockMode_STATIC_STATE_LOCKED)
        serializer.writeBoolean(cancelLockMode_EMERGENCY_STATIC_STATE_LOCKED)
    }

    /**
     * Mutates this instance rather than building a new one. The read order must match `serialize`
     * exactly, or each value shifts into the wrong flag.
     */
    public override fun deserialize(deserializer: Deserializer) {
        access = deserializer.readBoolean()
        setLockMode_STATIC_STATE_UNLOCKED = deserializer.readBoolean()
        setLockMode_EMERGENCY_STATIC_STATE_UNLOCKED = deserializer.readBoolean()
        setLockMode_STATIC_STATE_LOCKED = deserializer.readBoolean()
        setLockMode_EMERGENCY_STATIC_STATE_LOCKED = deserializer.readBoolean()
        cancelLockMode_STATIC_STATE_UNLOCKED = deserializer.readBoolean()
        cancelLockMode_EMERGENCY_STATIC_STATE_UNLOCKED = deserializer.readBoolean()
        cancelLockMode_STATIC_STATE_LOCKED = deserializer.readBoolean()
        cancelLockMode_EMERGENCY_STATIC_STATE_LOCKED = deserializer.readBoolean()
    }

    /**
     * Produces a one-line dump of all nine flags in wire order, for example `LockCredActions [
     * access=true ... ]`.
     */
    public override fun toString(): String {
        var b = "LockCredActions ["
        b += " access=" + access
        b += " setLockMode_STATIC_STATE_UNLOCKED=" + setLockMode_STATIC_STATE_UNLOCKED
        b += " setLockMode_EMERGENCY_STATIC_STATE_UNLOCKED=" + setLockMode_EMERGENCY_STATIC_STATE_UNLOCKED
        b += " setLockMode_STATIC_STATE_LOCKED=" + setLockMode_STATIC_STATE_LOCKED
        b += " setLockMode_EMERGENCY_STATIC_STATE_LOCKED=" + setLockMode_EMERGENCY_STATIC_STATE_LOCKED
        b += " cancelLockMode_STATIC_STATE_UNLOCKED=" + cancelLockMode_STATIC_STATE_UNLOCKED
        b += " cancelLockMode_EMERGENCY_STATIC_STATE_UNLOCKED=" + cancelLockMode_EMERGENCY_STATIC_STATE_UNLOCKED
        b += " cancelLockMode_STATIC_STATE_LOCKED=" + cancelLockMode_STATIC_STATE_LOCKED
        b += " cancelLockMode_EMERGENCY_STATIC_STATE_LOCKED=" + cancelLockMode_EMERGENCY_STATIC_STATE_LOCKED
        b += "]"
        return b
    }
}
