/*
 * Carries a request to read part of a lock file, naming it by category and identifier and giving a
 * start offset and a maximum length. serialize stamps this type's tag, lets the base class write
 * its header, then writes the fields. deserialize reads the header, refuses any other tag, and
 * reads the fields back in the same order.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockPullFileChunkReq(
    var requestId: UShort = 0u,
    var category: LockFileCategory = LockFileCategory.values()[0],
    var id: LockFileIdentifier = LockFileIdentifier.values()[0],
    var offset: ULong = 0u,
    var maxLength: UShort = 0u,
) : LockPacketContent(DISCRIMINATOR) {

    companion object {
        /**
         * The fields below take 2 + 1 + 1 + 8 + 2 = 14 bytes at their type widths, which leaves
         * one byte of the 15 for the base class.
         */
        const val MAX_SERIALIZED_LEN = 15
        const val DISCRIMINATOR: Byte = 14
    }

    override fun serialize(serializer: Serializer) {
        // Stamped before the base writes its header, so the tag that is sent always matches this
        // class whatever the field held.
        contentType = DISCRIMINATOR
        super.serialize(serializer)
        serializer.writeUShort(requestId)
        serializer.writeUByte(this.category.ordinal.toUByte())
        serializer.writeUByte(this.id.ordinal.toUByte())
        serializer.writeULong(offset)
        serializer.writeUShort(maxLength)
    }

    override fun deserialize(deserializer: Deserializer) {
        super.deserialize(deserializer)
        if (contentType != DISCRIMINATOR) {
            throw SerializerException("INCORRECT_DISCRIMINATOR")
        }
        requestId = deserializer.readUShort()
        this.category = LockFileCategory.values()[run {
            // An unsigned byte gives 0 to 255. A value past the enum's last ordinal becomes
            // ordinal zero if the deserializer allows it; otherwise the read throws.
            val ordinal = deserializer.readUByte().toInt()
            if ((ordinal >= 0) && (ordinal < LockFileCategory.values().size)) {
                ordinal
            } else {
                if (deserializer.interpretOutOfRangeEnumsAsOrdinalZero) {
                    0
                } else {
                    throw SerializerException("LockFileCategory out of range: $ordinal")
                }
            }
        }]
        this.id = LockFileIdentifier.values()[run {
            val ordinal = deserializer.readUByte().toInt()
            if ((ordinal >= 0) && (ordinal < LockFileIdentifier.values().size)) {
                ordinal
            } else {
                if (deserializer.interpretOutOfRangeEnumsAsOrdinalZero) {
                    0
                } else {
                    throw SerializerException("LockFileIdentifier out of range: $ordinal")
                }
            }
        }]
        offset = deserializer.readULong()
        maxLength = deserializer.readUShort()
    }

    override fun toString(): String {
        var b = "LockPullFileChunkReq ["
        b += " requestId=" + requestId.toString()
        b += " category=" + this.category
        b += " id=" + this.id
        b += " offset=" + offset.toString()
        b += " maxLength=" + maxLength.toString()
        b += "]"
        return b
    }
}
