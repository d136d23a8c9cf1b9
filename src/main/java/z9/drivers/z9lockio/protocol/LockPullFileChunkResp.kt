/*
 * Carries the reply to a chunk read: the request id, an error code, an end-of-file flag, and up to
 * 800 data bytes preceded by their count. Only the first bytesCount entries of bytes go on the
 * wire, and reading rewrites the whole 800-entry array.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockPullFileChunkResp(
    var requestId: UShort = 0u,
    var errorCode: Short = 0,
    var eof: Boolean = false,
    var bytesCount: Short = 0,
    var bytes: UByteArray = UByteArray(800),
) : LockPacketContent(DISCRIMINATOR) {

    companion object {
        /**
         * The fields take 807 bytes at their type widths (2 + 2 + 1 + 2 + 800), which leaves one
         * byte of the 808 for the base class.
         */
        const val MAX_SERIALIZED_LEN = 808
        const val DISCRIMINATOR: Byte = 15
    }

    override fun serialize(serializer: Serializer) {
        contentType = DISCRIMINATOR
        super.serialize(serializer)
        serializer.writeUShort(requestId)
        serializer.writeShort(errorCode)
        serializer.writeBoolean(eof)
        serializer.writeShort(this.bytesCount)
        if (this.bytesCount > 800) {
            throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
        }
        // Writes bytes[0] through bytes[bytesCount - 1], so the array must hold at least that many
        // entries.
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
        errorCode = deserializer.readShort()
        eof = deserializer.readBoolean()
        this.bytesCount = deserializer.readShort()
        if (this.bytesCount < 0 || this.bytesCount > 800) {
            throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
        }
        for (i in 0 until this.bytesCount) {
            bytes[i] = deserializer.readUByte()
        }
        // Zeroes the tail so a reused object keeps no data from an earlier, longer chunk. For
        // example, with bytesCount 3, indices 3 to 799 are cleared.
        for (i in this.bytesCount until 800) {
            bytes[i] = 0u
        }
    }

    override fun toString(): String {
        var b = "LockPullFileChunkResp ["
        b += " requestId=" + requestId.toString()
        b += " errorCode=" + errorCode
        b += " eof=" + eof
        b += " bytesCount=" + bytesCount
        b += " bytes=" + bytes.toString()
        b += "]"
        return b
    }
}
