/*
 * Carries only the error code of an identification exchange; serialize and deserialize wrap it
 * with the discriminator the base class handles, and deserialize rejects any other discriminator.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockIdentificationResult (
  var errorCode: Short = 0,
  )
  : LockPacketContent(LockIdentificationResult.DISCRIMINATOR)
{
  companion object {
    /**
     * 3 is the 2-byte short plus one leading byte.
     */
    const val MAX_SERIALIZED_LEN: Int = 3
    const val DISCRIMINATOR: Byte = 0x01
  }

  override
  fun serialize(ls: Serializer)
  {
    contentType = LockIdentificationResult.DISCRIMINATOR

    super.serialize(ls)

    ls.writeShort(this.errorCode)
  }

  override
  fun deserialize(ls: Deserializer)
  {
    super.deserialize(ls)

    if (this.contentType != (LockIdentificationResult.DISCRIMINATOR)) throw SerializerException("INCORRECT_DISCRIMINATOR")

    this.errorCode = ls.readShort()
  }

  override fun toString(): String
  {
    var s = "LockIdentificationResult ["
    s += " errorCode=" + errorCode
    s += "]"
    return s
  }
}
