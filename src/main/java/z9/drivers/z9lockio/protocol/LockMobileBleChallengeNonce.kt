/*
 * Encodes and decodes a challenge nonce of up to 16 bytes held in a fixed 16-byte buffer. Only the
 * first numNonceBytes entries go on the wire, after the count itself. deserialize refills the same
 * buffer in place and zeroes the rest, so stale bytes from an earlier message do not remain.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockMobileBleChallengeNonce (
  var numNonceBytes: Byte = 0,
  var nonceBytes: UByteArray = UByteArray(16),
  )
  : LockPacketContent(LockMobileBleChallengeNonce.DISCRIMINATOR)
{
  companion object {
    /**
     * 18 is one leading byte, the count byte and all 16 nonce bytes.
     */
    const val MAX_SERIALIZED_LEN: Int = 18
    const val DISCRIMINATOR: Byte = 0x2b
  }

  override
  fun serialize(ls: Serializer)
  {
    contentType = LockMobileBleChallengeNonce.DISCRIMINATOR

    super.serialize(ls)

    ls.writeByte(this.numNonceBytes)

    if (this.numNonceBytes > 16) throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")

    for (i in 0 until this.numNonceBytes) {
      ls.writeUByte(this.nonceBytes[i])
    }
  }

  override
  fun deserialize(ls: Deserializer)
  {
    super.deserialize(ls)

    if (this.contentType != (LockMobileBleChallengeNonce.DISCRIMINATOR)) throw SerializerException("INCORRECT_DISCRIMINATOR")

    this.numNonceBytes = ls.readByte()

    // Counts outside 0..16 are rejected before the loop indexes the 16-entry buffer.
    if (this.numNonceBytes < 0 || this.numNonceBytes > 16) throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")

    // For a count of 5, indices 0 to 4 come from the stream and 5 to 15 are zeroed below.
    for (i in 0 until this.numNonceBytes) {
      this.nonceBytes[i] = ls.readUByte()
    }

    // Clear the unused tail of the fixed-size buffer
    for (i in this.numNonceBytes until 16)
    {
      this.nonceBytes[i] = 0u
    }
  }

  override fun toString(): String
  {
    var s = "LockMobileBleChallengeNonce ["
    s += " numNonceBytes=" + numNonceBytes
    s += " nonceBytes=" + nonceBytes
    s += "]"
    return s
  }
}
