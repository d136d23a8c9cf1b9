/*
 * Encodes and decodes a fixed-layout query with no arrays. It carries a short request id, five
 * boolean flags choosing which lock DB sections to query, and a nested pagination request for
 * credentials. serialize stamps the discriminator, calls the base serialize, then writes the
 * fields in declaration order. deserialize checks the discriminator after the base read and reads
 * the fields in that same order. A field added or moved must therefore change both methods
 * together.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

// Query other parts of the lock DB
class LockDbQuery(
  var requestId: Short = 0,
  var queryConfig: Boolean = false,
  var queryHol: Boolean = false,
  var querySched: Boolean = false,
  var querySchedPolicy: Boolean = false,
  var queryCred: Boolean = false,
  var paginationCred: LockPaginationReq = LockPaginationReq()
): LockPacketContent(LockDbQuery.DISCRIMINATOR) {
  // Serialize content to a stream
  override fun serialize(serializer: Serializer) {
    super.contentType = LockDbQuery.DISCRIMINATOR
    super.serialize(serializer)
    serializer.writeShort(requestId)
    serializer.writeBoolean(queryConfig)
    serializer.writeBoolean(queryHol)
    serializer.writeBoolean(querySched)
    serializer.writeBoolean(querySchedPolicy)
    serializer.writeBoolean(queryCred)
    // The pagination request always follows the five flags, whether or not queryCred is set.
    paginationCred.serialize(serializer)
  }

  // De-serialize content from a stream
  override fun deserialize(deserializer: Deserializer) {
    super.deserialize(deserializer)
    if (contentType != LockDbQuery.DISCRIMINATOR)
      throw SerializerException("INCORRECT_DISCRIMINATOR")
    requestId = deserializer.readShort()
    queryConfig = deserializer.readBoolean()
    queryHol = deserializer.readBoolean()
    querySched = deserializer.readBoolean()
    querySchedPolicy = deserializer.readBoolean()
    queryCred = deserializer.readBoolean()
    // Decodes into the existing paginationCred object instead of creating a new one. Any caller
    // holding that reference sees the decoded values.
    paginationCred.deserialize(deserializer)
  }

  // Output into a string
  override fun toString(): String {
    var s = "LockDbQuery ["
    s += " requestId=$requestId"
    s += " queryConfig=$queryConfig"
    s += " queryHol=$queryHol"
    s += " querySched=$querySched"
    s += " querySchedPolicy=$querySchedPolicy"
    s += " queryCred=$queryCred"
    s += " paginationCred=$paginationCred"
    s += "]"
    return s
  }

  companion object {
    public const val MAX_SERIALIZED_LEN = 14
    public const val DISCRIMINATOR: Byte = 18
  }
}
