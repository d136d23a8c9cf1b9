/*
 * Encodes a bundle header with discriminator 40 that names an origin, an intermediary and a
 * destination, each as an identification kind plus a 64-bit id, along with an expiry time, an
 * opaque flag and a packet count. Each kind travels as a single unsigned byte holding the enum
 * ordinal, so reordering LockIdentificationType entries changes what existing bytes mean. The
 * expiry is a nested LockDateTime_ToSecond that serializes itself inline between the ids and the
 * flag.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockBundleHeader(
    var origin: LockIdentificationType = LockIdentificationType.entries.toTypedArray()[0],
    var intermediary: LockIdentificationType = LockIdentificationType.entries.toTypedArray()[0],
    var destination: LockIdentificationType = LockIdentificationType.entries.toTypedArray()[0],
    var originId: ULong = 0UL,
    var intermediaryId: ULong = 0UL,
    var destinationId: ULong = 0UL,
    var expires: LockDateTime_ToSecond = LockDateTime_ToSecond(),
    var opaque: Boolean = false,
    var packetCount: Byte = 0,
) : LockPacketContent(DISCRIMINATOR) {
    companion object {
        const val MAX_SERIALIZED_LEN = 37
        const val DISCRIMINATOR:Byte = 40
    }
    
    override fun serialize(serializer: Serializer) {
        this.contentType = DISCRIMINATOR
        super.serialize(serializer)
        // All three kinds are written first and then all three ids, so the reader depends on this
        // grouping rather than on kind-id pairs.
        serializer.writeUByte(this.origin.ordinal.toUByte())
        serializer.writeUByte(this.intermediary.ordinal.toUByte())
        serializer.writeUByte(this.destination.ordinal.toUByte())
        serializer.writeULong(this.originId)
        serializer.writeULong(this.intermediaryId)
        serializer.writeULong(this.destinationId)
        this.expires.serialize(serializer)
        serializer.writeBoolean(this.opaque)
        serializer.writeByte(this.packetCount)
    }
    
    override fun deserialize(deserializer: Deserializer) {
        super.deserialize(deserializer)
        if (this.contentType != DISCRIMINATOR) throw SerializerException("INCORRECT_DISCRIMINATOR")
        // Unknown enum ordinals fall back to the first entry only when the deserializer allows it
        var originUint = deserializer.readUByte().toUInt()
        // For example, with three entries a byte of 3 or more is out of range. It becomes entry 0
        // when interpretOutOfRangeEnumsAsOrdinalZero is set; otherwise it throws before origin is
        // assigned.
        if ((originUint < 0u) || (originUint >= LockIdentificationType.entries.size.toUInt())) {
            if (deserializer.interpretOutOfRangeEnumsAsOrdinalZero) originUint = 0u
            else throw SerializerException("LockIdentificationType out of range: " + originUint)
        }
        val origin = LockIdentificationType.entries.toTypedArray()[originUint.toInt()]
        this.origin = origin
        var intermediaryUint = deserializer.readUByte().toUInt()
        // This is the same range check as for origin, but a throw here leaves origin already
        // updated while every later field keeps its old value.
        if ((intermediaryUint < 0u) || (intermediaryUint >= LockIdentificationType.entries.size.toUInt())) {
            if (deserializer.interpretOutOfRangeEnumsAsOrdinalZero) intermediaryUint = 0u
            else throw SerializerException("LockIdentificationType out of range: " + intermediaryUint)
        }
        val intermediary = LockIdentificationType.entries.toTypedArray()[intermediaryUint.toInt()]
        this.intermediary = intermediary
        var destinationUint = deserializer.readUByte().toUInt()
        if ((destinationUint < 0u) || (destinationUint >= LockIdentificationType.entries.size.toUInt())) {
            if (deserializer.interpretOutOfRangeEnumsAsOrdinalZero) destinationUint = 0u
            else throw SerializerException("LockIdentificationType out of range: " + destinationUint)
        }
        val destination = LockIdentificationType.entries.toTypedArray()[destinationUint.toInt()]
        this.destination = destination
        this.originId = deserializer.readULong()
        this.intermediaryId = deserializer.readULong()
        this.destinationId = deserializer.readULong()
        // Reads into the existing expires object rather than replacing it, so any other holder of
        // that instance sees the new time.
        this.expires.deserialize(deserializer)
        this.opaque = deserializer.readBoolean()
        // packetCount is a signed Byte, so stream values above 127 read back as negative numbers.
        this.packetCount = deserializer.readByte()
    }
    
    override fun toString(): String {
        var ret = "LockBundleHeader ["
        ret += " origin=" + this.origin
        ret += " intermediary=" + this.intermediary
        ret += " destination=" + this.destination
        ret += " originId=" + this.originId.toString()
        ret += " intermediaryId=" + this.intermediaryId.toString()
        ret += " destinationId=" + this.destinationId.toString()
        ret += " expires=" + this.expires
        ret += " opaque=" + this.opaque
        ret += " packetCount=" + this.packetCount
        ret += "]"
        return ret
    }
}
