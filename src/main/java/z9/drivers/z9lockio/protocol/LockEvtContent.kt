/*
 * Serves as the base for event content and handles only the one-byte type tag. Subclasses call
 * these methods first, so the tag always comes before their payload.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer

open class LockEvtContent(

	var contentType: Byte = 0
) : ProtocolSerializable, Serializable {


	override fun serialize(serializer: Serializer) {

		serializer.writeByte(contentType)
	}

	override fun deserialize(deserializer: Deserializer) {

		contentType = deserializer.readByte()
	}

	override fun toString(): String {

		var b = "LockEvtContent ["
		b += " contentType=$contentType"
		b += "]"
		return b
	}
}
