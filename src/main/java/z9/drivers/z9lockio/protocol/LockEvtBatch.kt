/*
 * Carries a batch of lock events as packet content with type 0x05. It writes the type byte, a
 * priority flag, a count byte and then that many events. Reading checks the type and rejects
 * counts above 32 before building fresh events.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

/**
 * Only the no-argument constructor is public, so a new batch starts not prioritised, with a count
 * of zero and no events.
 */
class LockEvtBatch private constructor(

	var priority: Boolean,
	var evtCount: UByte,
	var evt: Array<LockEvt> // Dynamic array with length of type UByte

) : LockPacketContent(contentType = DISCRIMINATOR) {

	constructor() : this(false, 0u, arrayOf<LockEvt>())

	companion object {

		const val MAX_SERIALIZED_LEN = 675
		const val DISCRIMINATOR: Byte = 0x05
	}

	override fun serialize(serializer: Serializer) {

		// Resetting the tag before the base write makes the leading byte 0x05 even if contentType
		// was changed.
		contentType = 0x05
		super.serialize(serializer)
		serializer.writeBoolean(priority)
		serializer.writeUByte(evtCount)
		if (evtCount > 32u) throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
		// The count is taken from evtCount, not evt.size, so evt must hold at least evtCount
		// events.
		repeat(evtCount.toInt()) { evt[it].serialize(serializer) }
	}
	override fun deserialize(deserializer: Deserializer) {

		super.deserialize(deserializer)
		if (contentType != 0x05.toByte()) throw SerializerException("INCORRECT_DISCRIMINATOR")
		priority = deserializer.readBoolean()
		evtCount = deserializer.readUByte()
		if (evtCount > 32u) throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
		// Each slot gets a default event that is then filled from the stream in order.
		evt = Array(evtCount.toInt()) { LockEvt() }
		repeat(evtCount.toInt()) { evt[it].deserialize(deserializer) }
	}

	override fun toString(): String {

		var b = "LockEvtBatch ["
		b += " priority=$priority"
		b += " evtCount=$evtCount"
		b += " evt=${evt.contentToString()}"
		b += "]"
		return b
	}
}
