/*
 * Carries a request id and a signed 16-bit error code as the answer to a DbChange request, behind
 * content-type discriminator 3 in LockPacketContent. Writing sets the discriminator before the
 * base class runs. Reading lets the base class read first and then rejects any other
 * discriminator.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

/**
  Server response to the DbChange command.

  Ordering (cat_priority 50, data):
    u64(requestId)
    i16(errorCode)
*/
class LockDbChangeResp(
  var requestId: Long = 0,
  var errorCode: Short = 0,
) : LockPacketContent(3) {

  companion object {
    const val DISCRIMINATOR: Byte = 3
    /**
     * Of these 11 bytes, the two fields here take 10: eight for requestId and two for errorCode.
     */
    const val MAX_SERIALIZED_LEN: Int = 11
  }


  override fun serialize(serializer: Serializer) {
    contentType = 3
    super.serialize(serializer)

    serializer.writeLong(requestId)
    serializer.writeShort(errorCode)

  }

  override fun deserialize(deserializer: Deserializer) {
    super.deserialize(deserializer)
    if (contentType != DISCRIMINATOR) throw SerializerException("INCORRECT_DISCRIMINATOR")
    requestId = deserializer.readLong()
    errorCode = deserializer.readShort()

  }

  override fun toString(): String {
    var b: String = ""

    b += "LockDbChangeResp ["

    b += " requestId=" + requestId

    b += " errorCode=" + errorCode

    b += "]"

    return b
  }


}
