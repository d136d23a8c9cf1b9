/*
 * Carries a single unsigned byte, schedOid, after the shared content header under type 0x02.
 * serialize sets the type before the base runs, and deserialize checks the type before reading the
 * byte.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

@kotlin.ExperimentalUnsignedTypes
class LockEvtContent_SchedOid(
		var schedOid: UByte = 0u
	) : LockEvtContent(DISCRIMINATOR) {

	companion object {
		/**
		 * Header byte plus the one schedOid byte.
		 */
		const val MAX_SERIALIZED_LEN = 2
		const val DISCRIMINATOR: Byte = 0x02
	}

	override fun serialize(serializer: Serializer) {
		this.contentType=0x02
		super.serialize(serializer)
		serializer.writeUByte(this.schedOid)
	}

	override fun deserialize(deserializer: Deserializer) {
		super.deserialize(deserializer)

		if (this.contentType != 0x02.toByte()) {
			throw SerializerException("INCORRECT_DISCRIMINATOR")
		}
		this.schedOid = deserializer.readUByte()
	}

	override fun toString() : String {
		var ret : String

		ret = "LockEvtContent_SchedOid ["
		ret += " schedOid=" + this.schedOid
		ret += "]"

		return ret
	}
}
