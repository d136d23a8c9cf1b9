/*
 * Carries eight independent flags and moves them to and from the protocol stream as a fixed
 * sequence of booleans, with no names or tags between them. Because of that, serialize and
 * deserialize must walk the flags in exactly the same order. toString only renders the current
 * values for logging. The class also implements java.io.Serializable, which is a separate path
 * from the Serializer format.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer

class LockAccessModifiers(
    var extDoorTime: Boolean = false,
    var administrator: Boolean = false,
    var privacyExempt: Boolean = false,
    var staticStateLockedExempt: Boolean = false,
    var emergencyStaticStateLockedExempt: Boolean = false,
    var emergency: Boolean = false,
    var firstCredUnlock: Boolean = false,
    var pinUnique: Boolean = false,
) : ProtocolSerializable,java.io.Serializable {
    companion object {
        const val MAX_SERIALIZED_LEN = 8
    }
    
    /**
     * Wire order is the declaration order, so inserting or moving a flag here without the same
     * change in deserialize shifts every later flag on the other side.
     */
    override fun serialize(serializer: Serializer) {
        serializer.writeBoolean(this.extDoorTime)
        serializer.writeBoolean(this.administrator)
        serializer.writeBoolean(this.privacyExempt)
        serializer.writeBoolean(this.staticStateLockedExempt)
        serializer.writeBoolean(this.emergencyStaticStateLockedExempt)
        serializer.writeBoolean(this.emergency)
        serializer.writeBoolean(this.firstCredUnlock)
        serializer.writeBoolean(this.pinUnique)
    }
    
    /**
     * Overwrites every flag in place from the stream, so a reused instance keeps nothing from its
     * previous contents.
     */
    override fun deserialize(deserializer: Deserializer) {
        this.extDoorTime = deserializer.readBoolean()
        this.administrator = deserializer.readBoolean()
        this.privacyExempt = deserializer.readBoolean()
        this.staticStateLockedExempt = deserializer.readBoolean()
        this.emergencyStaticStateLockedExempt = deserializer.readBoolean()
        this.emergency = deserializer.readBoolean()
        this.firstCredUnlock = deserializer.readBoolean()
        this.pinUnique = deserializer.readBoolean()
    }
    
    override fun toString(): String {
        var ret = "LockAccessModifiers ["
        ret += " extDoorTime=" + this.extDoorTime
        ret += " administrator=" + this.administrator
        ret += " privacyExempt=" + this.privacyExempt
        ret += " staticStateLockedExempt=" + this.staticStateLockedExempt
        ret += " emergencyStaticStateLockedExempt=" + this.emergencyStaticStateLockedExempt
        ret += " emergency=" + this.emergency
        ret += " firstCredUnlock=" + this.firstCredUnlock
        ret += " pinUnique=" + this.pinUnique
        ret += "]"
        return ret
    }
}
