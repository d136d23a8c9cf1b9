/*
 * Lock packet content tagged with discriminator 41 that carries a public key as a length byte
 * followed by that many unsigned bytes from a fixed 65-byte buffer. serialize stamps the tag and
 * lets the base content write it, then writes the count and the first count bytes. deserialize
 * reads the base content, checks the tag and the count, then refills the buffer.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockPublicKeyExchange(
        var numPublicKeyBytes: Byte = 0,
        var publicKeyBytes: UByteArray = UByteArray(65)
) : LockPacketContent(DISCRIMINATOR) {
    override fun serialize(serializer: Serializer) {
        contentType = DISCRIMINATOR
        super.serialize(serializer)
        serializer.writeByte(numPublicKeyBytes)
        if (numPublicKeyBytes > 65) throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
        for (i in 0 until numPublicKeyBytes) serializer.writeUByte(publicKeyBytes[i])
    }

    override fun deserialize(deserializer: Deserializer) {
        super.deserialize(deserializer)
        if (contentType != DISCRIMINATOR) throw SerializerException("INCORRECT_DISCRIMINATOR")
        numPublicKeyBytes = deserializer.readByte()
        if (numPublicKeyBytes < 0 || numPublicKeyBytes > 65) throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
        for (i in 0 until numPublicKeyBytes) {
            publicKeyBytes[i] = deserializer.readUByte()
        }
        // Zeroes the tail of the buffer so no bytes from an earlier, longer key remain. With a
        // count of 33, indices 33 through 64 are cleared; with a count of 65 the range is empty.
        for (i in numPublicKeyBytes..64) {
            publicKeyBytes[i] = 0u
        }
    }

    override fun toString(): String {
        var result = "LockPublicKeyExchange ["
        result += " numPublicKeyBytes=" + numPublicKeyBytes
        result += " publicKeyBytes=" + publicKeyBytes.toString()
        result += "]"
        return result
    }

    companion object {
        const val MAX_SERIALIZED_LEN = 67
        const val DISCRIMINATOR = 41.toByte()
    }
}
