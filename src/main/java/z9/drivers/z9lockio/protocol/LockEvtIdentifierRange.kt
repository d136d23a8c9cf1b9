/*
 * Pairs two event identifiers as start and stop bounds, written and read back-to-back with start
 * first, so both sides must keep that order.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer

class LockEvtIdentifierRange(
	var start: LockEvtIdentifier = LockEvtIdentifier(),
	var stop: LockEvtIdentifier = LockEvtIdentifier()
) : ProtocolSerializable, Serializable {
	override fun serialize(serializer: Serializer) {
		this.start.serialize(serializer)
		this.stop.serialize(serializer)
	}

	override fun deserialize(deserializer: Deserializer) {
		this.start.deserialize(deserializer)
		this.stop.deserialize(deserializer)
	}

	override fun toString(): String {
		var acc = "LockEvtIdentifierRange ["
		acc += " start=${this.start}"
		acc += " stop=${this.stop}"
		acc += "]"
		return acc
	}

	companion object {
		/**
		 * Twice LockEvtIdentifier's 8, since the range is just two identifiers.
		 */
		const val MAX_SERIALIZED_LEN: Int = 16
	}
}
