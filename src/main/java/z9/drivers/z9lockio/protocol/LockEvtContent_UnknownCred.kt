/*
 * Holds the raw bytes of a credential as lock event content type 0x05: a count byte, then that
 * many bytes, at most four. Reading always fills the fixed four-slot array, so the count, not the
 * array size, tells how many bytes are real.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

@kotlin.ExperimentalUnsignedTypes
class LockEvtContent_UnknownCred(
		var numCredBytes: UByte = 0u,
		var credBytes: UByteArray = UByteArray(4)
	) : LockEvtContent(DISCRIMINATOR) {

	companion object {
		const val MAX_SERIALIZED_LEN = 6
		const val DISCRIMINATOR: Byte = 0x05
	}

	override fun serialize(serializer: Serializer) {
		this.contentType=0x05
		super.serialize(serializer)
		serializer.writeUByte(this.numCredBytes)
		if (this.numCredBytes > 4u) {
			throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
		} else {
			// A count of 0 gives the empty range 0..-1, so only the count byte is written.
			for (i: Int in 0..(this.numCredBytes.toInt() - 1)) {
				serializer.writeUByte(this.credBytes[i])
			}
		}
	}

	override fun deserialize(deserializer: Deserializer) {
		super.deserialize(deserializer)

		if (this.contentType != 0x05.toByte()) {
			throw SerializerException("INCORRECT_DISCRIMINATOR")
		}
		this.numCredBytes = deserializer.readUByte()
		if (this.numCredBytes > 4u) {
			throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
		}
		// With numCredBytes 2, slots 0 and 1 come from the stream and slots 2 and 3 are set to
		// zero, clearing any earlier values.
		for (i : Int in 0..3) {
			if (i < this.numCredBytes.toInt()) {
				this.credBytes[i] = deserializer.readUByte()
			} else {
				this.credBytes[i] = 0.toUByte()
			}
		}
	}

	override fun toString() : String {
		var ret : String

		ret = "LockEvtContent_UnknownCred ["
		ret += " numCredBytes=" + this.numCredBytes
		ret += " credBytes=" + this.credBytes
		ret += "]"

		return ret
	}
}
