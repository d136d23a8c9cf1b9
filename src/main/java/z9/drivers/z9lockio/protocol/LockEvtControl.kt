/*
 * Lock packet content of type 4 that carries two flags and an event identifier range named
 * consume. Fields are written as priority, sendOneBatch, then consume. deserialize reads them in
 * that same order after confirming the type, so a new field has to go in the same place in both
 * methods.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

@kotlin.ExperimentalUnsignedTypes
class LockEvtControl(
	var priority : Boolean = false,
	var sendOneBatch : Boolean = false,
	var consume : LockEvtIdentifierRange = LockEvtIdentifierRange()
) : LockPacketContent(DISCRIMINATOR) {

	companion object {
		const val MAX_SERIALIZED_LEN : Int = 19
		const val DISCRIMINATOR = 4.toByte()
	}

	override fun serialize(serializer: Serializer) {
		contentType = 4
		super.serialize(serializer)
		serializer.writeBoolean(this.priority)
		serializer.writeBoolean(this.sendOneBatch)
		this.consume.serialize(serializer)
	}

	override fun deserialize(deserializer: Deserializer) {
		super.deserialize(deserializer)

		if (this.contentType != 4.toByte()) {
			throw SerializerException("INCORRECT_DISCRIMINATOR")
		}
		this.priority = deserializer.readBoolean()
		this.sendOneBatch = deserializer.readBoolean()
		// Fills the existing consume instance in place.
		this.consume.deserialize(deserializer)

	}

	override fun toString() : String {
		var ret : String

		ret = "LockEvtControl ["
		ret += " priority=" + this.priority
		ret += " sendOneBatch=" + this.sendOneBatch
		ret += " consume=" + this.consume
		ret += "]"

		return ret
	}
}
