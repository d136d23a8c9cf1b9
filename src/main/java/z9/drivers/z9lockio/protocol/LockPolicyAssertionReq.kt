/*
 * Wraps a policy assertion in lock packet content tagged with discriminator 24, adding a request
 * id, a priority and two flags. serialize first forces contentType to that discriminator so the
 * base content writes the right tag. It then appends requestId, the priority ordinal, state,
 * temporary and the nested assertion. deserialize reads the base content, rejects any other tag
 * and reads the rest in the same order, filling the existing assertion object in place.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockPolicyAssertionReq(
        var requestId: Short = 0,
        var priority: LockPolicyPriority = LockPolicyPriority.values()[0],
        var state: Boolean = false,
        var temporary: Boolean = false,
        var assertion: LockPolicyAssertion = LockPolicyAssertion()
) : LockPacketContent(DISCRIMINATOR) {
    override fun serialize(serializer: Serializer) {
        contentType = DISCRIMINATOR
        super.serialize(serializer)
        serializer.writeShort(requestId)
        serializer.writeUByte(priority.ordinal.toUByte())
        serializer.writeBoolean(state)
        serializer.writeBoolean(temporary)
        assertion.serialize(serializer)
    }

    override fun deserialize(deserializer: Deserializer) {
        super.deserialize(deserializer)
        if (contentType != DISCRIMINATOR) throw SerializerException("INCORRECT_DISCRIMINATOR")
        requestId = deserializer.readShort()
        // priority
        run {
            // With five priorities, ordinals 0 to 4 map directly. A byte of 7, for example,
            // becomes DEFAULT when out-of-range enums are read as ordinal zero, and throws
            // otherwise.
            val ordinal = deserializer.readUByte().toInt() and 0xff
            if (ordinal < 0 || ordinal >= LockPolicyPriority.values().size) {
                if (deserializer.interpretOutOfRangeEnumsAsOrdinalZero) {
                    priority = LockPolicyPriority.values()[0]
                } else throw SerializerException("LockPolicyPriority out of range: $ordinal")
            } else priority = LockPolicyPriority.values()[ordinal]
        }
        state = deserializer.readBoolean()
        temporary = deserializer.readBoolean()
        assertion.deserialize(deserializer)
    }

    override fun toString(): String {
        var result = "LockPolicyAssertionReq ["
        result += " requestId=" + requestId
        result += " priority=" + priority
        result += " state=" + state
        result += " temporary=" + temporary
        result += " assertion=" + assertion
        result += "]"
        return result
    }

    companion object {
        const val MAX_SERIALIZED_LEN = 13
        const val DISCRIMINATOR = 24.toByte()
    }
}
