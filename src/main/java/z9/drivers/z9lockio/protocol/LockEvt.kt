/*
 * Holds one lock event and moves it to and from the wire in a fixed order: date-time, event code,
 * modifiers, then a content block. The event code travels as a single unsigned byte holding the
 * enum ordinal. On reading, the content's leading type byte picks which content subclass to build.
 * That subclass then reads the type byte itself, checks it and reads its own payload.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockEvt(

	var dateTime: LockDateTime_ToSecond = LockDateTime_ToSecond(),
	var evtCode: LockEvtCode = LockEvtCode.values()[0],
	var modifiers: LockEvtModifiers = LockEvtModifiers(),
	var content: LockEvtContent = LockEvtContent_None()

) : ProtocolSerializable, Serializable {

	companion object {
		const val MAX_SERIALIZED_LEN = 21
	}

	override fun serialize(serializer: Serializer) {

		dateTime.serialize(serializer)
		// Codes are sent by ordinal, so reordering or inserting LockEvtCode constants changes the
		// byte sent for existing codes.
		serializer.writeUByte(evtCode.ordinal.toUByte())
		modifiers.serialize(serializer)
		content.serialize(serializer)
	}
	override fun deserialize(deserializer: Deserializer) {

		dateTime.deserialize(deserializer)
		// A byte past the last code falls back to the first code only when the deserializer allows
		// it; otherwise reading stops with an exception.
		evtCode = deserializer.readUByte().let { LockEvtCode.values().getOrNull(it.toInt()) ?: run { if (deserializer.interpretOutOfRangeEnumsAsOrdinalZero) LockEvtCode.values()[0] else throw SerializerException("LockEvtCode out of range: $it") } }
		modifiers.deserialize(deserializer)
		// The leading content-type byte selects the concrete content class
		when (deserializer.peekByte()) {

			0x00.toByte() -> content = LockEvtContent_None().also { it.deserialize(deserializer) }
			0x01.toByte() -> content = LockEvtContent_CredUnid().also { it.deserialize(deserializer) }
			0x02.toByte() -> content = LockEvtContent_SchedOid().also { it.deserialize(deserializer) }
			0x03.toByte() -> content = LockEvtContent_BatteryLevel().also { it.deserialize(deserializer) }
			0x04.toByte() -> content = LockEvtContent_SoftwareVersion().also { it.deserialize(deserializer) }
			0x05.toByte() -> content = LockEvtContent_UnknownCred().also { it.deserialize(deserializer) }
			else -> throw SerializerException("UNKNOWN_DISCRIMINATOR")
		}
	}

	override fun toString(): String {

		var b = "LockEvt ["
		b += " dateTime=$dateTime"
		b += " evtCode=$evtCode"
		b += " modifiers=$modifiers"
		b += " content=$content"
		b += "]"
		return b
	}
}
