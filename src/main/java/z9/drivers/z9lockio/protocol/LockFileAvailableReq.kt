/*
 * Defines the request announcing a lock file of a given category and identifier, with its length.
 * serialize sets the content type, lets the base class write it, then writes requestId, category
 * ordinal, id ordinal and length. deserialize reads in the same order and rejects any other
 * content type.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockFileAvailableReq(
    var requestId: UShort = 0u,
    var category: LockFileCategory = LockFileCategory.NONE,
    var id: LockFileIdentifier = LockFileIdentifier.NONE,
    var length: ULong = 0u
) : LockPacketContent(DISCRIMINATOR) {
    companion object {
        /**
         * 13 bytes = 1 base byte (all that the field-less requests use) + 2 requestId + 1 category
         * + 1 id + 8 length.
         */
        const val MAX_SERIALIZED_LEN: Int = 13
        const val DISCRIMINATOR: Byte = 48.toByte()
    }

    override fun serialize(serializer: Serializer) {
        // Reset before the base writes it, so the discriminator is correct even if contentType was
        // changed after construction.
        contentType = DISCRIMINATOR
        super.serialize(serializer)
        serializer.writeUShort(requestId)
        // Enums go on the wire as one-byte ordinals, so reordering LockFileCategory changes what
        // is sent.
        serializer.writeUByte(category.ordinal.toUByte())
        serializer.writeUByte(id.ordinal.toUByte())
        serializer.writeULong(length)
    }

    override fun deserialize(deserializer: Deserializer) {
        super.deserialize(deserializer)
        // Checked right after the base read, so a packet of another type fails before any field is
        // consumed.
        if (contentType != DISCRIMINATOR) { throw SerializerException("INCORRECT_DISCRIMINATOR") }
        requestId = deserializer.readUShort()
        // Unknown enum ordinals either fail or fall back to the first entry, depending on the deserializer setting
        category = deserializer.readUByte().let { if (it < LockFileCategory.values().size.toUByte()) LockFileCategory.values()[it.toInt()] else { if (deserializer.interpretOutOfRangeEnumsAsOrdinalZero) { LockFileCategory.NONE } else { throw SerializerException("LockFileCategory out of range: $it") } } } 
        // Same check as category: with the flag set, an ordinal of 2 or more becomes NONE.
        id = deserializer.readUByte().let { if (it < LockFileIdentifier.values().size.toUByte()) LockFileIdentifier.values()[it.toInt()] else { if (deserializer.interpretOutOfRangeEnumsAsOrdinalZero) { LockFileIdentifier.NONE } else { throw SerializerException("LockFileIdentifier out of range: $it") } } } 
        length = deserializer.readULong()
    }

    override fun toString(): String {
		var ret = "LockFileAvailableReq ["
		ret += " requestId=" +  requestId
		ret += " category=" +  category
		ret += " id=" +  id
		ret += " length=" +  length
		ret += "]"
		return  ret
	}
}
