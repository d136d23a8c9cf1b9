/*
 * Carries up to 1023 uninterpreted bytes as packet content: the base type byte, a 16-bit count,
 * then that many bytes, read back into a fixed 1023-slot buffer.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockOpaqueContent(var numOpaqueBytes: Short = 0, var opaqueBytes: UByteArray = UByteArray(1023) ) : LockPacketContent(const_LockPacketContentType_Opaque) {
	override fun serialize(serializer: Serializer) {
		// Setting the discriminator here makes the type byte written always name this class,
		// whatever contentType held before.
		contentType = DISCRIMINATOR
		super.serialize(serializer)
		serializer.writeShort(this.numOpaqueBytes)
		if(this.numOpaqueBytes > 1023) throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
		for( arrayCounter in 0 until numOpaqueBytes )
		{
			serializer.writeUByte(this.opaqueBytes[arrayCounter])
		}
	}

	override fun deserialize(deserializer: Deserializer) {
		super.deserialize(deserializer)
		if(contentType != DISCRIMINATOR) throw SerializerException("INCORRECT_DISCRIMINATOR")
	this.numOpaqueBytes = deserializer.readShort()
		// Counts outside 0..1023 are rejected before any byte is read, so the loops below stay
		// inside the buffer.
		if(this.numOpaqueBytes < 0 || this.numOpaqueBytes > 1023) throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
		// For a count of 3, slots 0..2 are filled here and slots 3..1022 are zeroed below.
		for( arrayCounter in 0 until this.numOpaqueBytes )
		{
			this.opaqueBytes[arrayCounter] = deserializer.readUByte()
		}

		//Clear the unused tail of the buffer.
		for( arrayCounter in this.numOpaqueBytes until 1023 )
		{
			this.opaqueBytes[arrayCounter] = 0u
		}
	}

	override fun toString(): String {
		var buf = "";
		buf += "LockOpaqueContent [";
		buf += " numOpaqueBytes=" + this.numOpaqueBytes;
		buf += " opaqueBytes=" + this.opaqueBytes;
		buf += "]";
		return buf
	}

	companion object {
		const val DISCRIMINATOR: Byte = const_LockPacketContentType_Opaque
		/**
		 * 1 type byte + 2 count bytes + 1023 data bytes.
		 */
		const val MAX_SERIALIZED_LEN = 1026
	}
}
