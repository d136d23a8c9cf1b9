/*
 * Encodes and decodes a message carrying a request id and a counted list of up to 15 schedules.
 * serialize stamps the discriminator, runs the base serialize, then writes requestId, the count
 * byte and the schedule entries. deserialize runs the base read, checks the discriminator, then
 * reads the fields back in the same order. The numSched byte, not the array size, decides how many
 * entries go on the wire.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

// Add or update one or more schedules
class LockDbChange_Sched(
  var requestId: Long = 0L,
  var numSched: UByte = 0u,
  var sched: Array<LockSched> = emptyArray()
): LockPacketContent(LockDbChange_Sched.DISCRIMINATOR) {
  // Serialize content to a stream
  override fun serialize(serializer: Serializer) {
    // Set before the base serialize call so the base class works with this type's discriminator.
    super.contentType = LockDbChange_Sched.DISCRIMINATOR
    super.serialize(serializer)
    serializer.writeLong(requestId)
    serializer.writeUByte(numSched)
    if (numSched  > 15u)
    throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
    // With numSched 3 this writes sched[0], sched[1] and sched[2], so sched must hold at least
    // numSched entries.
    for (i in 0 .. numSched.toInt() - 1) {
      sched[i].serialize(serializer)
    }
  }

  // De-serialize content from a stream
  override fun deserialize(deserializer: Deserializer) {
    super.deserialize(deserializer)
    if (contentType != LockDbChange_Sched.DISCRIMINATOR)
      throw SerializerException("INCORRECT_DISCRIMINATOR")
    requestId = deserializer.readLong()
    numSched = deserializer.readUByte()
    if (numSched  > 15u)
    throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
    // A fresh array sized by the decoded count replaces whatever sched held before, then each slot
    // decodes in place.
    sched = Array(numSched.toInt()) {
          LockSched()
        }
    for (i in 0 .. numSched.toInt()- 1) {
      sched[i].deserialize(deserializer)
    }
  }

  // Output into a string
  override fun toString(): String {
    var s = "LockDbChange_Sched ["
    s += " requestId=$requestId"
    s += " numSched=$numSched"
    s += " sched=$sched"
    s += "]"
    return s
  }

  companion object {
    public const val MAX_SERIALIZED_LEN = 865
    public const val DISCRIMINATOR: Byte = 28
  }
}
