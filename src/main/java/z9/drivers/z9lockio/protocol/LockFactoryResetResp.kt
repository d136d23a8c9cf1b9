/*
 * Factory-reset reply that appends a 16-bit error code, 0 by default, after the base packet
 * content tagged with discriminator 47.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockFactoryResetResp(var errorCode: Short = 0) : LockPacketContent(DISCRIMINATOR) {
	override fun serialize(serializer: Serializer) {
		// Resetting the tag before writing keeps a changed contentType from being sent under this
		// class.
		this.contentType = DISCRIMINATOR

		super.serialize(serializer)
		serializer.writeShort(this.errorCode)
	}

	override fun deserialize(deserializer: Deserializer) {
		super.deserialize(deserializer)

		if (this.contentType != DISCRIMINATOR) {
			throw SerializerException("INCORRECT_DISCRIMINATOR")
		}

		this.errorCode = deserializer.readShort()
	}

	override fun toString(): String {
		var acc = "LockFactoryResetResp ["
		acc += " errorCode=${this.errorCode}"
		acc += "]"
		return acc
	}

	companion object {
		const val MAX_SERIALIZED_LEN: Int = 3
		const val DISCRIMINATOR: Byte = 47
	}
}
