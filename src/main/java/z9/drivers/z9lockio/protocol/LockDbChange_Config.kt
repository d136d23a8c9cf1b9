/*
 * Sends a request id and an optional LockConfig under discriminator 2. The config is held as an
 * array whose length byte, updateConfigPresent, may only be 0 or 1. serialize writes the id, then
 * the length byte, then that many configs. deserialize follows the same order once the base class
 * has read and matched the discriminator.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

/**
  Ordering (cat_priority 50, data):
    u64(requestId)
    u8(updateConfigPresent)
    vec[u8; intcat_derive::struct::attribute::{anon#0}::DynamicArrayLen]([VariableType::Custom(Path(Path { leading_colon: None, segments: [PathSegment { ident: Ident(LockConfig), arguments: None }] }))[1];intcat_derive::struct::attribute::{anon#0}::DynamicArrayLen])(updateConfig)
*/
class LockDbChange_Config(
  var requestId: Long = 0,
  var updateConfigPresent: Byte = 0,
  var updateConfig: Array<LockConfig> = arrayOf(),
) : LockPacketContent(2) {

  companion object {
    const val DISCRIMINATOR: Byte = 2
    const val MAX_SERIALIZED_LEN: Int = 147
  }


  override fun serialize(serializer: Serializer) {
    contentType = 2
    super.serialize(serializer)

    serializer.writeLong(requestId)
    serializer.writeByte(updateConfigPresent)
    // This check runs after the length byte has been written, and a value above 1 aborts before
    // any LockConfig is written. updateConfig must hold at least updateConfigPresent entries.
    if (updateConfigPresent > 1) {throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")}
    for (ii0 in 0 until  updateConfigPresent.toInt()) {
      updateConfig[ii0].serialize(serializer)
    }

  }

  override fun deserialize(deserializer: Deserializer) {
    super.deserialize(deserializer)
    if (contentType != DISCRIMINATOR) throw SerializerException("INCORRECT_DISCRIMINATOR")
    requestId = deserializer.readLong()
    updateConfigPresent = deserializer.readByte()
    // Byte is signed, so a wire value of 0x80 or more reads as negative and is rejected here, as
    // are 2 through 127.
    if (updateConfigPresent < 0 || updateConfigPresent > 1) {throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")}
    // A new array sized by the count replaces the old one, and deserialize then fills in each
    // entry.
    updateConfig = Array<LockConfig>(updateConfigPresent.toInt()) {LockConfig()}
    for (ii0 in 0 until  updateConfigPresent.toInt()) {
      updateConfig[ii0].deserialize(deserializer)
    }

  }

  override fun toString(): String {
    var b: String = ""

    b += "LockDbChange_Config ["

    b += " requestId=" + requestId

    b += " updateConfigPresent=" + updateConfigPresent

    b += " updateConfig=" + updateConfig

    b += "]"

    return b
  }


}
