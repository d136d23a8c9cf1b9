/*
 * Reads big-endian primitive values from a window of a byte array through a DataInputStream and
 * counts the bytes consumed. Each read adds its width to bytesRead. An end-of-data failure becomes
 * EOFSerializerException, and any other IOException becomes SerializerException. A single pushBack
 * slot lets peekInt, peekShort and peekByte return a value without advancing: the peek reads the
 * value, stores it and subtracts its width from bytesRead. The next int, short or byte read then
 * returns the stored value, clears the slot and adds the width back. Unsigned reads reinterpret
 * the same bits as the signed ones.
 */
package z9.protocol_kotlin

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException

class BasicDeserializer(bytes: ByteArray, offset: Int, len: Int) : Deserializer {
    /**
     * Only bytes offset until offset + len are visible, so bytesRead counts from 0 at offset, not
     * from the start of the array.
     */
    private val dais = DataInputStream(ByteArrayInputStream(bytes, offset, len))
    override var interpretOutOfRangeEnumsAsOrdinalZero = false
    override val curPos: Int
        get() = bytesRead
    /**
     * The count changes only through the reads and the pushback helpers, so curPos equals the
     * number of bytes consumed net of peeks.
     */
    @get:Throws(SerializerException::class)
    override var bytesRead: Int = 0
        private set
    // value handed back by a peek, returned by the next matching read
    private var pushBack: Any? = null

    @Throws(SerializerException::class)
    override fun readInt(): Int {
        if (pushBack != null) {
            // The held value must be an Int from peekInt; a held Short or Byte makes this cast
            // throw ClassCastException.
            val result = pushBack as Int
            pushBack = null
            // This adds back the 4 bytes that pushBackInt subtracted, so a peek followed by a read
            // advances the count by 4 in total.
            bytesRead += 4
            return result
        }
        try {
            // DataInputStream throws EOFException when fewer than 4 bytes remain, before bytesRead
            // is changed, so the count stays at the failing position.
            val result = dais.readInt()
            bytesRead += 4
            return result
        } catch (e: EOFException) {
            throw EOFSerializerException(e)
        } catch (e: IOException) {
            throw SerializerException(e)
        }
    }

    @Throws(SerializerException::class)
    override fun readUInt(): UInt {
        if (pushBack != null) {
            // The stored bits are reinterpreted, e.g. a held -1 reads as 4294967295u.
            val result = (pushBack as Int).toUInt()
            pushBack = null
            bytesRead += 4
            return result
        }
        try {
            val result = dais.readInt().toUInt()
            bytesRead += 4
            return result
        } catch (e: EOFException) {
            throw EOFSerializerException(e)
        } catch (e: IOException) {
            throw SerializerException(e)
        }
    }

    @Throws(SerializerException::class)
    override fun readLong(): Long {
        try {
            val result = dais.readLong()
            bytesRead += 8
            return result
        } catch (e: EOFException) {
            throw EOFSerializerException(e)
        } catch (e: IOException) {
            throw SerializerException(e)
        }
    }

    @Throws(SerializerException::class)
    override fun readULong(): ULong {
        try {
            val result = dais.readLong().toULong()
            bytesRead += 8
            return result
        } catch (e: EOFException) {
            throw EOFSerializerException(e)
        } catch (e: IOException) {
            throw SerializerException(e)
        }
    }

    @Throws(SerializerException::class)
    override fun readShort(): Short {
        if (pushBack != null) {
            val result = pushBack as Short
            pushBack = null
            bytesRead += 2
            return result
        }
        try {
            val result = dais.readShort()
            bytesRead += 2
            return result
        } catch (e: EOFException) {
            throw EOFSerializerException(e)
        } catch (e: IOException) {
            throw SerializerException(e)
        }
    }

    @Throws(SerializerException::class)
    override fun readUShort(): UShort {
        if (pushBack != null) {
            // A held short of -2 reads here as 65534.
            val result = (pushBack as Short).toUShort()
            pushBack = null
            bytesRead += 2
            return result
        }
        try {
            val result = dais.readShort().toUShort()
            bytesRead += 2
            return result
        } catch (e: EOFException) {
            throw EOFSerializerException(e)
        } catch (e: IOException) {
            throw SerializerException(e)
        }
    }

    @Throws(SerializerException::class)
    override fun readByte(): Byte {
        if (pushBack != null) {
            val result = pushBack as Byte
            pushBack = null
            bytesRead += 1
            return result
        }
        try {
            val result = dais.readByte()
            bytesRead += 1
            return result
        } catch (e: EOFException) {
            throw EOFSerializerException(e)
        } catch (e: IOException) {
            throw SerializerException(e)
        }
    }

    @Throws(SerializerException::class)
    override fun readUByte(): UByte {
        if (pushBack != null) {
            val result = (pushBack as Byte).toUByte()
            pushBack = null
            bytesRead += 1
            return result
        }
        try {
            val result = dais.readByte().toUByte()
            bytesRead += 1
            return result
        } catch (e: EOFException) {
            throw EOFSerializerException(e)
        } catch (e: IOException) {
            throw SerializerException(e)
        }
    }

    @Throws(SerializerException::class)
    override fun readBoolean(): Boolean {
        try {
            // DataInputStream treats any nonzero byte as true.
            val result = dais.readBoolean()
            bytesRead += 1
            return result
        } catch (e: EOFException) {
            throw EOFSerializerException(e)
        } catch (e: IOException) {
            throw SerializerException(e)
        }
    }

    @Throws(SerializerException::class)
    override fun readFloat(): Float {
        try {
            // The 4 bytes are taken as IEEE 754 single-precision bits.
            val result = dais.readFloat()
            bytesRead += 4
            return result
        } catch (e: EOFException) {
            throw EOFSerializerException(e)
        } catch (e: IOException) {
            throw SerializerException(e)
        }
    }

    @Throws(SerializerException::class)
    override fun readDouble(): Double {
        try {
            val result = dais.readDouble()
            bytesRead += 8
            return result
        } catch (e: EOFException) {
            throw EOFSerializerException(e)
        } catch (e: IOException) {
            throw SerializerException(e)
        }
    }

    @Throws(SerializerException::class)
    override fun peekInt(): Int {
        // Follow this with readInt or readUInt. The int, short and byte reads, signed or unsigned,
        // return the held value, and the other reads ignore it and take the stream's next bytes.
        val result = readInt()
        // The bytes are already taken from the stream, so the value lives only in pushBack; e.g.
        // bytesRead goes 10 to 14 on the read and back to 10 here.
        pushBackInt(result)
        return result
    }

    @Throws(SerializerException::class)
    private fun pushBackInt(int: Int) {
        // The read just before has cleared the slot, so two peekInt calls in a row both return the
        // same value instead of failing this check.
        check(pushBack == null)
        pushBack = int
        // Lowering the count makes curPos report the position before the peeked value.
        bytesRead -= 4
    }

    @Throws(SerializerException::class)
    override fun peekShort(): Short {
        val result = readShort()
        // As with peekInt, the following read must be readShort or readUShort to take the held
        // Short.
        pushBackShort(result)
        return result
    }

    @Throws(SerializerException::class)
    private fun pushBackShort(short: Short) {
        check(pushBack == null)
        pushBack = short
        bytesRead -= 2
    }

    @Throws(SerializerException::class)
    override fun peekByte(): Byte {
        // As with peekInt, the following read must be readByte or readUByte to take the held Byte.
        val result = readByte()
        pushBackByte(result)
        return result
    }

    @Throws(SerializerException::class)
    private fun pushBackByte(byte: Byte) {
        check(pushBack == null)
        pushBack = byte
        bytesRead -= 1
    }
}
