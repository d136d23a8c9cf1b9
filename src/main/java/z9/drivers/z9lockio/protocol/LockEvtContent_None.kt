/*
 * Marks a lock event that carries no payload: only the shared header with type 0x00 is written,
 * and reading fails unless that type comes back.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

@kotlin.ExperimentalUnsignedTypes
class LockEvtContent_None() : LockEvtContent(DISCRIMINATOR) {

	companion object {
		/**
		 * One byte, which is the header alone.
		 */
		const val MAX_SERIALIZED_LEN = 1
		const val DISCRIMINATOR: Byte = 0x00
	}

	override fun serialize(serializer: Serializer) {
		this.contentType=0x00
		super.serialize(serializer)
	}

	override fun deserialize(deserializer: Deserializer) {
		super.deserialize(deserializer)

		if (this.contentType != 0x00.toByte()) {
			throw SerializerException("INCORRECT_DISCRIMINATOR")
		}
	}

	override fun toString() : String {
		var ret : String

		ret = "LockEvtContent_None ["
		ret += "]"

		return ret
	}
}
