/*
 * Carries a lock event's credential technology and numeric credential id after the shared content
 * header. serialize stamps contentType 0x01 before the base class runs, and deserialize rejects
 * any other type once the base has read its part. Both methods handle the fields in the same
 * order, so they must be changed together.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

@kotlin.ExperimentalUnsignedTypes
class LockEvtContent_CredUnid(
		var credTechnology: LockCredTechnology = LockCredTechnology.values()[0],
		var credUnid: UInt = 0u
	) : LockEvtContent(DISCRIMINATOR) {

	companion object {
		const val MAX_SERIALIZED_LEN = 6
		const val DISCRIMINATOR: Byte = 0x01
	}

	override fun serialize(serializer: Serializer) {
		this.contentType=0x01
		super.serialize(serializer)
		// Technology goes out as its enum ordinal in one byte, so reordering LockCredTechnology
		// changes the value on the wire.
		serializer.writeUByte((this.credTechnology.ordinal).toUByte())
		serializer.writeUInt(this.credUnid)
	}

	override fun deserialize(deserializer: Deserializer) {
		super.deserialize(deserializer)

		if (this.contentType != 0x01.toByte()) {
			throw SerializerException("INCORRECT_DISCRIMINATOR")
		}
		run {
			var tempUbyte : Int = deserializer.readUByte().toInt()
			// With three technologies, an incoming 5 becomes ordinal 0 when the deserializer
			// allows it; otherwise it throws.
			if ((tempUbyte < 0) || (tempUbyte >= LockCredTechnology.values().size)) {
				if (deserializer.interpretOutOfRangeEnumsAsOrdinalZero) {
					tempUbyte = 0
				} else {
					throw SerializerException("LockCredTechnology out of range: $tempUbyte")
				}
			}
			this.credTechnology = LockCredTechnology.values()[tempUbyte]
		}
		this.credUnid = deserializer.readUInt()
	}

	override fun toString() : String {
		var ret : String

		ret = "LockEvtContent_CredUnid ["
		ret += " credTechnology=" + this.credTechnology
		ret += " credUnid=" + this.credUnid
		ret += "]"

		return ret
	}
}
