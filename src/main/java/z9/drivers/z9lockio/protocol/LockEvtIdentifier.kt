/*
 * Encodes an event's identity as its second-resolution date-time followed by its event code in one
 * unsigned byte. Decoding reads both back in the same order and overwrites the fields in place.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockEvtIdentifier(
	var dateTime: LockDateTime_ToSecond = LockDateTime_ToSecond(),
	var evtCode: LockEvtCode = LockEvtCode.values()[0]
) : ProtocolSerializable, Serializable {
	override fun serialize(serializer: Serializer) {
		this.dateTime.serialize(serializer)
		// The code travels as its enum ordinal, so reordering LockEvtCode changes the meaning of
		// values already sent.
		serializer.writeUByte(this.evtCode.ordinal.toUByte())
	}

	override fun deserialize(deserializer: Deserializer) {
		this.dateTime.deserialize(deserializer)
		this.evtCode = run {
			var mbOrdinal: Int = deserializer.readUByte().toInt()
			// An out-of-range byte becomes ordinal zero when the deserializer permits it;
			// otherwise the read fails.
			if (mbOrdinal !in LockEvtCode.values().indices) {
				if (deserializer.interpretOutOfRangeEnumsAsOrdinalZero)
					mbOrdinal = 0
				else
					throw SerializerException("LockEvtCode out of range: ${mbOrdinal}")
			}
			LockEvtCode.values()[mbOrdinal]
		}
	}

	override fun toString(): String {
		var acc = "LockEvtIdentifier ["
		acc += " dateTime=${this.dateTime}"
		acc += " evtCode=${this.evtCode}"
		acc += "]"
		return acc
	}

	companion object {
		const val MAX_SERIALIZED_LEN: Int = 8
	}
}
