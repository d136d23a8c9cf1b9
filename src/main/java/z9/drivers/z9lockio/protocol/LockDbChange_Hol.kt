/*
 * Encodes a request id followed by up to 32 LockHol entries, prefixed by the unsigned count
 * numHol, under discriminator 27. Writing sets contentType before the base class serializes.
 * Reading checks contentType after the base class deserializes, then rebuilds the hol array at the
 * received size.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

/**
  Ordering (cat_priority 50, data):
    u64(requestId)
    u8(numHol)
    vec[u8; intcat_derive::struct::attribute::{anon#0}::DynamicArrayLen]([VariableType::Custom(Path(Path { leading_colon: None, segments: [PathSegment { ident: Ident(LockHol), arguments: None }] }))[1];intcat_derive::struct::attribute::{anon#0}::DynamicArrayLen ( 32 )])(hol)
*/
class LockDbChange_Hol(
  var requestId: Long = 0,
  var numHol: UByte = 0u, // Number of holiday time ranges; no more than 32 allowed.
  var hol: Array<LockHol> = arrayOf(),
) : LockPacketContent(27) {

  companion object {
    const val DISCRIMINATOR: Byte = 27
    const val MAX_SERIALIZED_LEN: Int = 426
  }


  override fun serialize(serializer: Serializer) {
    contentType = 27
    super.serialize(serializer)

    serializer.writeLong(requestId)
    serializer.writeUByte(numHol)
    // A numHol of 33 or more throws after the count byte is written but before any entry. hol must
    // have at least numHol elements.
    if (numHol > 32u) {throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")}
    for (ii0 in 0 until  numHol.toInt()) {
      hol[ii0].serialize(serializer)
    }

  }

  override fun deserialize(deserializer: Deserializer) {
    super.deserialize(deserializer)
    if (contentType != DISCRIMINATOR) throw SerializerException("INCORRECT_DISCRIMINATOR")
    requestId = deserializer.readLong()
    numHol = deserializer.readUByte()
    if (numHol > 32u) {throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")}
    // With numHol 3, a new three-element array of default LockHol objects is created, and each one
    // is filled from the stream in order.
    hol = Array<LockHol>(numHol.toInt()) {LockHol()}
    for (ii0 in 0 until  numHol.toInt()) {
      hol[ii0].deserialize(deserializer)
    }

  }

  override fun toString(): String {
    var b: String = ""

    b += "LockDbChange_Hol ["

    b += " requestId=" + requestId

    b += " numHol=" + numHol

    b += " hol=" + hol

    b += "]"

    return b
  }


}
