/*
 * Base of every packet body: it writes and reads just the content-type byte, which subclasses emit
 * first via super and LockPacket peeks.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer

open class LockPacketContent(var contentType: Byte = 0 ) : ProtocolSerializable, Serializable {
	override fun serialize(serializer: Serializer) {
		serializer.writeByte(this.contentType)
	}

	override fun deserialize(deserializer: Deserializer) {
		this.contentType = deserializer.readByte()
	}

	override fun toString(): String {
		var buf = "";
		buf += "LockPacketContent [";
		buf += " contentType=" + this.contentType;
		buf += "]";
		return buf
	}

}
