/*
 * Carries one chunk of a lock file being written. It holds the category and identifier as one-byte
 * enum ordinals, the offset where the chunk starts, an end-of-file flag, and up to 800 data bytes
 * after their count. serialize stamps this type's tag, lets the base class write its header, and
 * writes the fields in declaration order. deserialize reads them in the same order, refuses any
 * other tag, and rejects counts outside 0 to 800.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockPushFileChunkReq(
    var requestId: UShort = 0u,
    var category: LockFileCategory = LockFileCategory.values()[0],
    var id: LockFileIdentifier = LockFileIdentifier.values()[0],
    var offset: ULong = 0u,
    var eof: Boolean = false,
    var bytesCount: Short = 0,
    var bytes: UByteArray = UByteArray(800),
) : LockPacketContent(DISCRIMINATOR) {

    companion object {
        /**
         * The fields take 2 + 1 + 1 + 8 + 1 + 2 + 800 = 815 bytes at their type widths, which
         * leaves one byte of the 816 for the base class.
         */
        const val MAX_SERIALIZED_LEN = 816
        const val DISCRIMINATOR: Byte = 12
    }

    override fun serialize(serializer: Serializer) {
        contentType = DISCRIMINATOR
        super.serialize(serializer)
        serializer.writeUShort(requestId)
        serializer.writeUByte(this.category.ordinal.toUByte())
        serializer.writeUByte(this.id.ordinal.toUByte())
        serializer.writeULong(offset)
        serializer.writeBoolean(eof)
        serializer.writeShort(this.bytesCount)
        if (this.bytesCount > 800) {
            throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
        }
        // Sends only bytes[0] through bytes[bytesCount - 1], so entries past the count never reach
        // the wire.
        for (i in 0 until this.bytesCount) {
            serializer.writeUByte(bytes[i])
        }
    }

    override fun deserialize(deserializer: Deserializer) {
        super.deserialize(deserializer)
        if (contentType != DISCRIMINATOR) {
            throw SerializerException("INCORRECT_DISCRIMINATOR")
        }
        requestId = deserializer.readUShort()
        this.category = LockFileCategory.values()[run {
            // An out-of-range ordinal falls back to the first constant only when the deserializer
            // is set to allow it; otherwise the packet is rejected.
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
        eof = deserializer.readBoolean()
        this.bytesCount = deserializer.readShort()
        // A count that reads as negative (top bit set in the 16-bit field) or above 800 is refused
        // before any data byte is read into the fixed 800-entry buffer.
        if (this.bytesCount < 0 || this.bytesCount > 800) {
            throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
        }
        for (i in 0 until this.bytesCount) {
            bytes[i] = deserializer.readUByte()
        }
        for (i in this.bytesCount until 800) {
            bytes[i] = 0u
        }
    }

    override fun toString(): String {
        var b = "LockPushFileChunkReq ["
        b += " requestId=" + requestId.toString()
        b += " category=" + this.category
        b += " id=" + this.id
        b += " offset=" + offset.toString()
        b += " eof=" + eof
        b += " bytesCount=" + bytesCount
        b += " bytes=" + bytes.toString()
        b += "]"
        return b
    }
}
