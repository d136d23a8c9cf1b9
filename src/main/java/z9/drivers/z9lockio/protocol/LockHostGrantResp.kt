/*
 * Encodes and decodes a lock protocol response with a request id, error code, credential and event
 * code. serialize stamps the discriminator, lets the base class write, then writes the fields;
 * deserialize lets the base read, rejects another discriminator, and reads the same fields in the
 * same order. The existing credential object is filled in place.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockHostGrantResp (
  var requestId: Short = 0,
  var errorCode: Short = 0,
  var dbCred: LockCred = LockCred(),
  var evtCode: LockEvtCode = LockEvtCode.values()[0],
  )
  : LockPacketContent(LockHostGrantResp.DISCRIMINATOR)
{
  companion object {
    const val MAX_SERIALIZED_LEN: Int = 83
    const val DISCRIMINATOR: Byte = 0x15
  }

  override
  fun serialize(ls: Serializer)
  {
    // Set again before the base writes, so the emitted type is this class's even if contentType
    // was reassigned.
    contentType = LockHostGrantResp.DISCRIMINATOR

    super.serialize(ls)

    ls.writeShort(this.requestId)
    ls.writeShort(this.errorCode)
    dbCred.serialize(ls)
    // The event code is sent as its enum ordinal in one unsigned byte, so the order of LockEvtCode
    // entries is part of the wire format.
    ls.writeUByte(evtCode.ordinal.toUByte())
  }

  override
  fun deserialize(ls: Deserializer)
  {
    super.deserialize(ls)

    if (this.contentType != (LockHostGrantResp.DISCRIMINATOR)) throw SerializerException("INCORRECT_DISCRIMINATOR")

    this.requestId = ls.readShort()
    this.errorCode = ls.readShort()
    this.dbCred.deserialize(ls)

    // Unknown enum ordinals either fail or fall back to the first entry, as the deserializer is configured
    var enumOrdinal = ls.readUByte().toInt()
    if (enumOrdinal < 0 || enumOrdinal >= LockEvtCode.values().size) {
      if (!ls.interpretOutOfRangeEnumsAsOrdinalZero) throw SerializerException("LockEvtCode out of range: " + enumOrdinal)
      enumOrdinal = 0
    }
    this.evtCode = LockEvtCode.values()[enumOrdinal]
  }

  override fun toString(): String
  {
    var s = "LockHostGrantResp ["
    s += " requestId=" + requestId
    s += " errorCode=" + errorCode
    s += " dbCred=" + dbCred
    s += " evtCode=" + evtCode
    s += "]"
    return s
  }
}
