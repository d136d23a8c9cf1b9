/*
 * Wraps a LockVersionNumber as lock event content of type 0x04, handing its bytes to that object's
 * own serialize and deserialize after the shared header.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

@kotlin.ExperimentalUnsignedTypes
class LockEvtContent_SoftwareVersion(
		var versionNumber: LockVersionNumber = LockVersionNumber()
	) : LockEvtContent(DISCRIMINATOR) {

	companion object {
		const val MAX_SERIALIZED_LEN = 4
		const val DISCRIMINATOR: Byte = 0x04
	}

	override fun serialize(serializer: Serializer) {
		this.contentType=0x04
		super.serialize(serializer)
		this.versionNumber.serialize(serializer)
	}

	override fun deserialize(deserializer: Deserializer) {
		super.deserialize(deserializer)

		if (this.contentType != 0x04.toByte()) {
			throw SerializerException("INCORRECT_DISCRIMINATOR")
		}
		// Reads into the existing versionNumber instance rather than replacing it, so any outside
		// reference to it sees the new values.
		this.versionNumber.deserialize(deserializer)
	}

	override fun toString() : String {
		var ret : String

		ret = "LockEvtContent_SoftwareVersion ["
		ret += " versionNumber=" + this.versionNumber
		ret += "]"

		return ret
	}
}
