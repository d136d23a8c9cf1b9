/*
 * Serializes values big-endian into the window bytes[offset, offset + len) of a caller's array.
 * Writes go to an in-memory DataOutputStream, and only flush copies the buffered bytes into the
 * array at the current offset; seek also calls flush. Callers must therefore flush after the last
 * write. Seek starts a fresh buffer and moves offset, so curPos (the seek base plus the bytes
 * written since) stays a position within the window.
 */
package z9.protocol_kotlin

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException

class BasicSerializer(bytes: ByteArray, offset: Int, len: Int) : Serializer {
    private val bytes: ByteArray
    /**
     * The array index the next flush copies to, which is the constructor's offset plus
     * bytesWrittenIsRelativeTo.
     */
    private var offset: Int
    private val len: Int
    /**
     * Counts only the bytes written since the last seek, not since construction; flush compares it
     * with the buffer size.
     */
    @get:Throws(SerializerException::class)
    override var bytesWritten: Int = 0
        private set
    /**
     * The window position of the last seek, zero until seek is called.
     */
    private var bytesWrittenIsRelativeTo: Int = 0
    private var baos: ByteArrayOutputStream
    private var daos: DataOutputStream

    init {
        // A bound broken here throws IllegalArgumentException from require, and a len of zero is
        // rejected.
        require(offset >= 0)
        require(len >= 1)
        require(offset + len <= bytes.size)
        this.bytes = bytes
        this.offset = offset
        this.len = len
        this.baos = ByteArrayOutputStream(this.len)
        this.daos = DataOutputStream(this.baos)
    }

    @get:Throws(SerializerException::class)
    override val curPos: Int
        get() = bytesWrittenIsRelativeTo + bytesWritten

    @Throws(SerializerException::class)
    override fun writeInt(value: Int) {
        // Adds 4 here; the other writes add 8, 2 or 1 to match what DataOutputStream emits for
        // their type.
        bytesWritten += try { daos.writeInt(value); 4 } catch (e: IOException) { throw SerializerException(e) }
    }

    @Throws(SerializerException::class)
    override fun writeUInt(value: UInt) {
        // Unsigned values are written as the same bits: 4000000000u becomes the Int -294967296,
        // whose four bytes are identical.
        bytesWritten += try { daos.writeInt(value.toInt()); 4 } catch (e: IOException) { throw SerializerException(e) }
    }

    @Throws(SerializerException::class)
    override fun writeLong(value: Long) {
        bytesWritten += try { daos.writeLong(value); 8 } catch (e: IOException) { throw SerializerException(e) }
    }

    @Throws(SerializerException::class)
    override fun writeULong(value: ULong) {
        bytesWritten += try { daos.writeLong(value.toLong()); 8 } catch (e: IOException) { throw SerializerException(e) }
    }

    @Throws(SerializerException::class)
    override fun writeShort(value: Short) {
        bytesWritten += try { daos.writeShort(value.toInt()); 2 } catch (e: IOException) { throw SerializerException(e) }
    }

    @Throws(SerializerException::class)
    override fun writeUShort(value: UShort) {
        bytesWritten += try { daos.writeShort(value.toInt()); 2 } catch (e: IOException) { throw SerializerException(e) }
    }

    @Throws(SerializerException::class)
    override fun writeByte(value: Byte) {
        bytesWritten += try { daos.writeByte(value.toInt()); 1 } catch (e: IOException) { throw SerializerException(e) }
    }

    @Throws(SerializerException::class)
    override fun writeUByte(value: UByte) {
        bytesWritten += try { daos.writeByte(value.toInt()); 1 } catch (e: IOException) { throw SerializerException(e) }
    }

    @Throws(SerializerException::class)
    override fun writeBoolean(value: Boolean) {
        bytesWritten += try { daos.writeBoolean(value); 1 } catch (e: IOException) { throw SerializerException(e) }
    }

    @Throws(SerializerException::class)
    override fun writeFloat(value: Float) {
        bytesWritten += try { daos.writeFloat(value); 4 } catch (e: IOException) { throw SerializerException(e) }
    }

    @Throws(SerializerException::class)
    override fun writeDouble(value: Double) {
        bytesWritten += try { daos.writeDouble(value); 8 } catch (e: IOException) { throw SerializerException(e) }
    }

    @Throws(SerializerException::class)
    override fun flush() {
        try { baos.flush() } catch (e: IOException) { throw SerializerException(e) }
        val baosBytes = baos.toByteArray()
        // The whole buffer is copied each time, so repeated flushes rewrite the same bytes at the
        // same offset.
        System.arraycopy(baosBytes, 0, bytes, offset, baosBytes.size)
        // This check runs after the copy, so the array has already been changed when the mismatch
        // throws.
        if (bytesWritten != baosBytes.size) {
            throw SerializerException("bytesWritten != baosBytes.length: $bytesWritten, ${baosBytes.size}")
        }
    }

    @Throws(SerializerException::class)
    override fun seek(pos: Int) {
        // Both bounds are checked before flushing, so a rejected pos leaves the buffer and offset
        // unchanged.
        if (pos < 0) {
            throw IllegalArgumentException("pos < 0: $pos")
        }
        if (pos > len) {
            throw IllegalArgumentException("pos > len: pos=$pos len=$len")
        }
        flush()
        baos = ByteArrayOutputStream(len - pos)
        daos = DataOutputStream(baos)
        // The next flush copies to the original offset plus pos.
        offset += pos - bytesWrittenIsRelativeTo
        bytesWrittenIsRelativeTo = pos
        bytesWritten = 0
    }
}
