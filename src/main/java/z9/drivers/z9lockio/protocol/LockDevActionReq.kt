/*
 * Encodes and decodes an action request as fixed fields after the base packet content, with both
 * enums carried as one-byte ordinals. serialize and deserialize must keep the same field order:
 * requestId, actionType, durationSecs, policyPriority. deserialize lets the base class fill
 * contentType first, then rejects any packet whose tag is not this discriminator.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockDevActionReq (
    var requestId: Short = 0,
    var actionType: LockDevActionType = LockDevActionType.values()[0],
    var durationSecs: Short = 0,
    var policyPriority: LockPolicyPriority = LockPolicyPriority.values()[0]
) : LockPacketContent(DISCRIMINATOR) {
    override fun serialize(serializer: Serializer) {
        // Set before the base call so the tag always matches this class, even if contentType was
        // changed earlier or left over from another packet.
        contentType = DISCRIMINATOR
        super.serialize(serializer)
        serializer.writeShort(requestId)
        // The enum is sent as its ordinal, so an ordinal of 2 becomes the single byte 2.
        serializer.writeUByte(actionType.ordinal.toUByte())
        serializer.writeShort(durationSecs)
        serializer.writeUByte(policyPriority.ordinal.toUByte())
    }

    override fun deserialize(deserializer: Deserializer) {
        super.deserialize(deserializer)
        // Checked before any field is read, so a packet of another type fails without changing
        // this object's fields.
        if (contentType != DISCRIMINATOR) { throw SerializerException("INCORRECT_DISCRIMINATOR") }
        requestId = deserializer.readShort()
        // Out-of-range ordinals fall back to the first entry when the deserializer allows it
        var actionTypeOrdinal = deserializer.readUByte().toInt()
        // readUByte yields 0 to 255, so with four entries an ordinal of 9 either throws or becomes
        // entry 0, depending on the deserializer flag.
        if (actionTypeOrdinal < 0 || actionTypeOrdinal >= LockDevActionType.values().size) {
            if (!deserializer.interpretOutOfRangeEnumsAsOrdinalZero) { throw SerializerException("LockDevActionType out of range: $actionTypeOrdinal") }
            actionTypeOrdinal = 0
        }
        actionType = LockDevActionType.values()[actionTypeOrdinal]
        durationSecs = deserializer.readShort()
        var policyPriorityOrdinal = deserializer.readUByte().toInt()
        if (policyPriorityOrdinal < 0 || policyPriorityOrdinal >= LockPolicyPriority.values().size) {
            if (!deserializer.interpretOutOfRangeEnumsAsOrdinalZero) { throw SerializerException("LockPolicyPriority out of range: $policyPriorityOrdinal") }
            policyPriorityOrdinal = 0
        }
        policyPriority = LockPolicyPriority.values()[policyPriorityOrdinal]
    }

    override fun toString(): String {
        var b: StringBuilder = StringBuilder()
        b.append("LockDevActionReq [")
        b.append(" requestId=")
        b.append(requestId)
        b.append(" actionType=")
        b.append(actionType)
        b.append(" durationSecs=")
        b.append(durationSecs)
        b.append(" policyPriority=")
        b.append(policyPriority)
         b.append("]")
        return b.toString()
    }

    companion object {
        /**
         * The fields written here take 2+1+2+1 = 6 bytes, one less than this limit, which leaves
         * the rest for the base-class part.
         */
        const val MAX_SERIALIZED_LEN: Int = 7
        const val DISCRIMINATOR: Byte = 22
    }
}
