/*
 * Declares the write side used by ProtocolSerializable.serialize: one write per primitive and
 * unsigned type, plus flush, position queries and seek, all reporting failures as
 * SerializerException.
 */
package z9.protocol_kotlin

interface Serializer {
    @Throws(SerializerException::class)
    fun writeInt(value: Int)
    @Throws(SerializerException::class)
    fun writeUInt(value: UInt)
    @Throws(SerializerException::class)
    fun writeLong(value: Long)
    @Throws(SerializerException::class)
    fun writeULong(value: ULong)
    @Throws(SerializerException::class)
    fun writeShort(value: Short)
    @Throws(SerializerException::class)
    fun writeUShort(value: UShort)
    @Throws(SerializerException::class)
    fun writeByte(value: Byte)
    @Throws(SerializerException::class)
    fun writeUByte(value: UByte)
    @Throws(SerializerException::class)
    fun writeBoolean(value: Boolean)
    @Throws(SerializerException::class)
    fun writeFloat(value: Float)
    @Throws(SerializerException::class)
    fun writeDouble(value: Double)

    /**
     * In BasicSerializer, written bytes reach the target array only when this runs or when seek
     * runs.
     */
    @Throws(SerializerException::class)
    fun flush()

    /**
     * In BasicSerializer this resets to zero on seek, while curPos stays a position in the whole
     * window.
     */
    @get:Throws(SerializerException::class)
    val bytesWritten: Int
    @get:Throws(SerializerException::class)
    val curPos: Int
    @Throws(SerializerException::class)
    fun seek(pos: Int)
}
