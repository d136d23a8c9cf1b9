/*
 * Encodes a request id, a deleteAllCred flag, an unsigned count and that many LockCred records,
 * under content-type discriminator 30. The count drives both loops. serialize writes exactly
 * numUpsertOrDeleteCred entries of upsertOrDeleteCred, and deserialize rebuilds the array at that
 * size.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

/**
  Ordering (cat_priority 50, data):
    u64(requestId)
    b(deleteAllCred)
    u8(numUpsertOrDeleteCred)
    vec[u8; intcat_derive::struct::attribute::{anon#0}::DynamicArrayLen]([VariableType::Custom(Path(Path { leading_colon: None, segments: [PathSegment { ident: Ident(LockCred), arguments: None }] }))[1];intcat_derive::struct::attribute::{anon#0}::DynamicArrayLen ( 16 )])(upsertOrDeleteCred)
*/
class LockDbChange_Cred(
  var requestId: Long = 0,
  var deleteAllCred: Boolean = false,
  var numUpsertOrDeleteCred: UByte = 0u, /*It has Range Limits ( 0 .. 16 ) */
  var upsertOrDeleteCred: Array<LockCred> = arrayOf(),
) : LockPacketContent(30) {

  companion object {
    const val DISCRIMINATOR: Byte = 30
    /**
     * The largest size, reached with the maximum count of 16 credentials.
     */
    const val MAX_SERIALIZED_LEN: Int = 1243
  }


  override fun serialize(serializer: Serializer) {
    contentType = 30
    super.serialize(serializer)

    serializer.writeLong(requestId)
    serializer.writeBoolean(deleteAllCred)
    serializer.writeUByte(numUpsertOrDeleteCred)
    // The count has already been written when it is checked. A count of 17 or more throws before
    // any credential goes out. upsertOrDeleteCred must hold at least that many entries, or
    // indexing fails.
    if (numUpsertOrDeleteCred > 16u) {throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")}
    for (ii0 in 0 until  numUpsertOrDeleteCred.toInt()) {
      upsertOrDeleteCred[ii0].serialize(serializer)
    }

  }

  override fun deserialize(deserializer: Deserializer) {
    super.deserialize(deserializer)
    if (contentType != DISCRIMINATOR) throw SerializerException("INCORRECT_DISCRIMINATOR")
    requestId = deserializer.readLong()
    deleteAllCred = deserializer.readBoolean()
    numUpsertOrDeleteCred = deserializer.readUByte()
    // A count of 20, for example, throws here before any array is built, so no more than 16
    // LockCred objects are ever allocated.
    if (numUpsertOrDeleteCred > 16u) {throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")}
    upsertOrDeleteCred = Array<LockCred>(numUpsertOrDeleteCred.toInt()) {LockCred()}
    for (ii0 in 0 until  numUpsertOrDeleteCred.toInt()) {
      upsertOrDeleteCred[ii0].deserialize(deserializer)
    }

  }

  override fun toString(): String {
    var b: String = ""

    b += "LockDbChange_Cred ["

    b += " requestId=" + requestId

    b += " deleteAllCred=" + deleteAllCred

    b += " numUpsertOrDeleteCred=" + numUpsertOrDeleteCred

    // Concatenating an Array uses its default toString, so this shows the array reference and not
    // the credentials.
    b += " upsertOrDeleteCred=" + upsertOrDeleteCred

    b += "]"

    return b
  }


}
