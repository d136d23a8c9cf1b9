/*
 * Declares the read side matching Serializer: one read per primitive and unsigned type, peeks and
 * position counters, each reporting failure as SerializerException.
 */
package z9.protocol_kotlin

interface Deserializer {
    /**
     * Callers can set this flag; how out-of-range enum values are handled under it is left to
     * implementations.
     */
    var interpretOutOfRangeEnumsAsOrdinalZero: Boolean

    @Throws(SerializerException::class)
    fun readInt(): Int
    @Throws(SerializerException::class)
    fun readUInt(): UInt
    @Throws(SerializerException::class)
    fun readLong(): Long
    @Throws(SerializerException::class)
    fun readULong(): ULong
    @Throws(SerializerException::class)
    fun readShort(): Short
    @Throws(SerializerException::class)
    fun readUShort(): UShort
    @Throws(SerializerException::class)
    fun readByte(): Byte
    @Throws(SerializerException::class)
    fun readUByte(): UByte
    @Throws(SerializerException::class)
    fun readBoolean(): Boolean
    @Throws(SerializerException::class)
    fun readFloat(): Float
    @Throws(SerializerException::class)
    fun readDouble(): Double

    @get:Throws(SerializerException::class)
    val bytesRead: Int
    @get:Throws(SerializerException::class)
    val curPos: Int

    /**
     * Peeks are declared only for int, short and byte, not for the other types.
     */
    @Throws(SerializerException::class)
    fun peekInt(): Int
    @Throws(SerializerException::class)
    fun peekShort(): Short
    @Throws(SerializerException::class)
    fun peekByte(): Byte
}
