/*
 * Encodes and decodes the identification message a party sends: protocol version, party type, a
 * 64-bit id, model, brand, firmware version and a licensed flag. serialize fixes the discriminator
 * and lets the base class write before the fields. deserialize lets the base read first and throws
 * unless the discriminator is this class's. It then reads the fields in exactly the order
 * serialize wrote them, so any added field must go in the same place in both methods.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockIdentification (
  var protocolVersionMajor: UByte = 0u,
  var protocolVersionMinor: UByte = 0u,
  var type: LockIdentificationType = LockIdentificationType.values()[0],
  var id: ULong = 0u,
  var model: UByte = 0u,
  var brand: UByte = 0u,
  var firmwareVersionMajor: UByte = 0u,
  var firmwareVersionMinor: UByte = 0u,
  var licensed: Boolean = false,
  )
  : LockPacketContent(LockIdentification.DISCRIMINATOR)
{
  companion object {
    /**
     * 17 matches one leading byte plus 16 for the fields, if the Boolean takes one byte: seven
     * single bytes, the 8-byte id and the flag.
     */
    const val MAX_SERIALIZED_LEN: Int = 17
    const val DISCRIMINATOR: Byte = 0x00
  }

  override
  fun serialize(ls: Serializer)
  {
    contentType = LockIdentification.DISCRIMINATOR

    super.serialize(ls)

    ls.writeUByte(this.protocolVersionMajor)
    ls.writeUByte(this.protocolVersionMinor)
    // The type goes out as its ordinal, so reordering LockIdentificationType changes what the
    // other side decodes.
    ls.writeUByte(type.ordinal.toUByte())
    ls.writeULong(this.id)
    ls.writeUByte(this.model)
    ls.writeUByte(this.brand)
    ls.writeUByte(this.firmwareVersionMajor)
    ls.writeUByte(this.firmwareVersionMinor)
    ls.writeBoolean(this.licensed)
  }

  override
  fun deserialize(ls: Deserializer)
  {
    super.deserialize(ls)

    if (this.contentType != (LockIdentification.DISCRIMINATOR)) throw SerializerException("INCORRECT_DISCRIMINATOR")

    this.protocolVersionMajor = ls.readUByte()
    this.protocolVersionMinor = ls.readUByte()

    // Unknown enum ordinals either fail or fall back to the first entry, as the deserializer is configured
    var enumOrdinal = ls.readUByte().toInt()
    if (enumOrdinal < 0 || enumOrdinal >= LockIdentificationType.values().size) {
      if (!ls.interpretOutOfRangeEnumsAsOrdinalZero) throw SerializerException("LockIdentificationType out of range: " + enumOrdinal)
      enumOrdinal = 0
    }
    // With fallback enabled, an ordinal of 9 becomes 0, which is NONE.
    this.type = LockIdentificationType.values()[enumOrdinal]

    this.id = ls.readULong()
    this.model = ls.readUByte()
    this.brand = ls.readUByte()
    this.firmwareVersionMajor = ls.readUByte()
    this.firmwareVersionMinor = ls.readUByte()
    this.licensed = ls.readBoolean()
  }

  override fun toString(): String
  {
    var s = "LockIdentification ["
    s += " protocolVersionMajor=" + protocolVersionMajor
    s += " protocolVersionMinor=" + protocolVersionMinor
    s += " type=" + type
    s += " id=" + id
    s += " model=" + model
    s += " brand=" + brand
    s += " firmwareVersionMajor=" + firmwareVersionMajor
    s += " firmwareVersionMinor=" + firmwareVersionMinor
    s += " licensed=" + licensed
    s += "]"
    return s
  }
}
