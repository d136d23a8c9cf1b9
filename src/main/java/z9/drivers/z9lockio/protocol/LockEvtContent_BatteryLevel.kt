/*
 * Encodes battery-level event content as type byte 0x03 followed by an unsigned 16-bit level. On
 * reading, it rejects any other type byte.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockEvtContent_BatteryLevel private constructor(

	var batteryLevel: UShort

) : LockEvtContent(contentType = DISCRIMINATOR) {

	constructor() : this(0u)

	companion object {

		const val MAX_SERIALIZED_LEN = 3
		const val DISCRIMINATOR: Byte = 0x03
	}

	override fun serialize(serializer: Serializer) {

		// Forcing the tag here means a changed contentType field cannot put a different
		// discriminator on the wire.
		contentType = 0x03
		super.serialize(serializer)
		serializer.writeUShort(batteryLevel)
	}
	override fun deserialize(deserializer: Deserializer) {

		super.deserialize(deserializer)
		// This check catches the method being called on bytes for a different content type.
		if (contentType != 0x03.toByte()) throw SerializerException("INCORRECT_DISCRIMINATOR")
		batteryLevel = deserializer.readUShort()
	}

	override fun toString(): String {

		var b = "LockEvtContent_BatteryLevel ["
		b += " batteryLevel=$batteryLevel"
		b += "]"
		return b
	}
}
