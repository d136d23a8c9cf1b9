/*
 * Links an event code to an event delta: the code goes out as a one-byte ordinal followed by the
 * delta's own encoding. Decoding mirrors that order and refills the existing delta object.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockEvtPolicy(
	var evtCode: LockEvtCode = LockEvtCode.values()[0],
	var evtDelta: LockEvtDelta = LockEvtDelta()
) : ProtocolSerializable, Serializable {
	override fun serialize(serializer: Serializer) {
		serializer.writeUByte(this.evtCode.ordinal.toUByte())
		this.evtDelta.serialize(serializer)
	}

	override fun deserialize(deserializer: Deserializer) {
		this.evtCode = run {
			var mbOrdinal: Int = deserializer.readUByte().toInt()
			// As in LockEvtIdentifier, an unknown ordinal falls back to the first code only when
			// the deserializer's flag is set; otherwise the read throws.
			if (mbOrdinal !in LockEvtCode.values().indices) {
				if (deserializer.interpretOutOfRangeEnumsAsOrdinalZero)
					mbOrdinal = 0
				else
					throw SerializerException("LockEvtCode out of range: ${mbOrdinal}")
			}
			LockEvtCode.values()[mbOrdinal]
		}
		this.evtDelta.deserialize(deserializer)
	}

	override fun toString(): String {
		var acc = "LockEvtPolicy ["
		acc += " evtCode=${this.evtCode}"
		acc += " evtDelta=${this.evtDelta}"
		acc += "]"
		return acc
	}

	companion object {
		const val MAX_SERIALIZED_LEN: Int = 3
	}
}
