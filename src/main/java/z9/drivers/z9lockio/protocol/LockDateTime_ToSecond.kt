/*
 * Holds a calendar date and time to one-second resolution and moves it to and from the wire as an
 * unsigned 16-bit year followed by five unsigned bytes. serialize and deserialize handle the
 * fields in the same order, and neither checks the ranges noted beside the fields.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable
import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer

/**
  Ordering (cat_priority 20, data):
    u16(year)
    u8(month)
    u8(day)
    u8(hour)
    u8(minute)
    u8(second)
*/
class LockDateTime_ToSecond(
  var year: UShort = 0u,
  var month: UByte = 0u, // 1..12
  var day: UByte = 0u, // 1..31
  var hour: UByte = 0u, // 0..23
  var minute: UByte = 0u, // 0..59
  var second: UByte = 0u, // 0..60
) : ProtocolSerializable, Serializable {
  companion object {
    /**
     * Seven bytes: two for year plus one for each of the five byte fields.
     */
    const val MAX_SERIALIZED_LEN: Int = 7
  }

  override fun serialize(serializer: Serializer) {
    serializer.writeUShort(year)
    serializer.writeUByte(month)
    serializer.writeUByte(day)
    serializer.writeUByte(hour)
    serializer.writeUByte(minute)
    serializer.writeUByte(second)

  }

  /**
   * Overwrites every field in place, so a reused instance keeps nothing from earlier reads.
   */
  override fun deserialize(deserializer: Deserializer) {
    year = deserializer.readUShort()
    month = deserializer.readUByte()
    day = deserializer.readUByte()
    hour = deserializer.readUByte()
    minute = deserializer.readUByte()
    second = deserializer.readUByte()

  }

  override fun toString(): String {
    var b: String = ""

    b += "LockDateTime_ToSecond ["

    b += " year=" + year

    b += " month=" + month

    b += " day=" + day

    b += " hour=" + hour

    b += " minute=" + minute

    b += " second=" + second

    b += "]"

    return b
  }


}
