/*
 * Encodes and decodes a message carrying a request id and a counted list of up to 8 schedule
 * policies. Both directions keep one field order: the base content, requestId, the count byte,
 * then that many LockSchedPolicy entries. On the way out, the discriminator is stamped before the
 * base serialize. On the way in, it is checked right after the base read, before any field is
 * touched. Changing the order in one method without the other breaks decoding.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

// Add or update one or more schedule access policies
class LockDbChange_SchedPolicy(
  var requestId: Long = 0L,
  var numSchedPolicy: UByte = 0u,
  var schedPolicy: Array<LockSchedPolicy> = emptyArray()
): LockPacketContent(LockDbChange_SchedPolicy.DISCRIMINATOR) {
  // Serialize content to a stream
  override fun serialize(serializer: Serializer) {
    super.contentType = LockDbChange_SchedPolicy.DISCRIMINATOR
    super.serialize(serializer)
    serializer.writeLong(requestId)
    serializer.writeUByte(numSchedPolicy)
    // UByte cannot be negative, so only the upper bound of 8 needs checking.
    if (numSchedPolicy  > 8u)
    throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
    // Only the first numSchedPolicy entries are written; with numSchedPolicy 0 the range 0..-1 is
    // empty and nothing follows the count byte.
    for (i in 0 .. numSchedPolicy.toInt() - 1) {
      schedPolicy[i].serialize(serializer)
    }
  }

  // De-serialize content from a stream
  override fun deserialize(deserializer: Deserializer) {
    super.deserialize(deserializer)
    if (contentType != LockDbChange_SchedPolicy.DISCRIMINATOR)
      throw SerializerException("INCORRECT_DISCRIMINATOR")
    requestId = deserializer.readLong()
    numSchedPolicy = deserializer.readUByte()
    if (numSchedPolicy  > 8u)
    throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
    schedPolicy = Array(numSchedPolicy.toInt()) {
          LockSchedPolicy()
        }
    for (i in 0 .. numSchedPolicy.toInt()- 1) {
      schedPolicy[i].deserialize(deserializer)
    }
  }

  // Output into a string
  override fun toString(): String {
    var s = "LockDbChange_SchedPolicy ["
    s += " requestId=$requestId"
    s += " numSchedPolicy=$numSchedPolicy"
    s += " schedPolicy=$schedPolicy"
    s += "]"
    return s
  }

  companion object {
    public const val MAX_SERIALIZED_LEN = 482
    public const val DISCRIMINATOR: Byte = 29
  }
}
