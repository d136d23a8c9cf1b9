/*
 * Encodes and decodes the reply to a config query: request id, error code, and an optional
 * LockConfig. The config is carried as an array of zero or one entries whose length is the
 * configPresent byte. serialize writes the two shorts and the byte, then the config entry when
 * configPresent is 1. deserialize checks the discriminator, reads the same header, and rebuilds
 * the array from the byte.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

// Response to a LockDbQuery config request
class LockDbQueryResp_Config(
  var requestId: Short = 0,
  var errorCode: Short = 0,
  var configPresent: Byte = 0,
  var config: Array<LockConfig> = emptyArray()
): LockPacketContent(LockDbQueryResp_Config.DISCRIMINATOR) {
  // Serialize content to a stream
  override fun serialize(serializer: Serializer) {
    super.contentType = LockDbQueryResp_Config.DISCRIMINATOR
    super.serialize(serializer)
    serializer.writeShort(requestId)
    serializer.writeShort(errorCode)
    serializer.writeByte(configPresent)
    if (configPresent  > 1)
    throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
    // With configPresent 1 this writes config[0]; with 0 the range 0..-1 is empty, so nothing
    // follows the byte.
    for (i in 0 .. configPresent.toInt() - 1) {
      config[i].serialize(serializer)
    }
  }

  // De-serialize content from a stream
  override fun deserialize(deserializer: Deserializer) {
    super.deserialize(deserializer)
    if (contentType != LockDbQueryResp_Config.DISCRIMINATOR)
      throw SerializerException("INCORRECT_DISCRIMINATOR")
    requestId = deserializer.readShort()
    errorCode = deserializer.readShort()
    configPresent = deserializer.readByte()
    // Byte is signed, so both ends are checked and only 0 or 1 passes. 0 gives an empty config
    // array; 1 gives a single LockConfig decoded from the stream.
    if (configPresent < 0 || configPresent  > 1)
    throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
    config = Array(configPresent.toInt()) {
          LockConfig()
        }
    for (i in 0 .. configPresent.toInt()- 1) {
      config[i].deserialize(deserializer)
    }
  }

  // Output into a string
  override fun toString(): String {
    var s = "LockDbQueryResp_Config ["
    s += " requestId=$requestId"
    s += " errorCode=$errorCode"
    s += " configPresent=$configPresent"
    s += " config=$config"
    s += "]"
    return s
  }

  companion object {
    public const val MAX_SERIALIZED_LEN = 143
    public const val DISCRIMINATOR: Byte = 19
  }
}
