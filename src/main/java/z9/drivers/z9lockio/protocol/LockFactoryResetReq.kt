/*
 * Factory-reset request with no payload of its own: only the base packet content is written,
 * tagged with discriminator 46.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockFactoryResetReq : LockPacketContent(DISCRIMINATOR) {
	override fun serialize(serializer: Serializer) {
		this.contentType = DISCRIMINATOR

		super.serialize(serializer)
	}

	override fun deserialize(deserializer: Deserializer) {
		super.deserialize(deserializer)

		// Rejects bytes meant for another packet type, such as a response tagged 47.
		if (this.contentType != DISCRIMINATOR) {
			throw SerializerException("INCORRECT_DISCRIMINATOR")
		}
	}

	override fun toString(): String {
		var acc = "LockFactoryResetReq ["
		acc += "]"
		return acc
	}

	companion object {
		const val MAX_SERIALIZED_LEN: Int = 1
		const val DISCRIMINATOR: Byte = 46
	}
}
