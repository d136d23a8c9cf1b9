/*
 * Encodes a paging request as a 4-byte signed aboveIndex then a 2-byte unsigned pageSize, read
 * back in that order.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer

/**
 * No type byte is written, so it can only be read where the enclosing structure already expects
 * it.
 */
class LockPaginationReq(var aboveIndex: Int = 0, var pageSize: UShort = 0u ) : ProtocolSerializable, Serializable {
	override fun serialize(serializer: Serializer) {
		serializer.writeInt(this.aboveIndex)
		serializer.writeUShort(this.pageSize)
	}

	override fun deserialize(deserializer: Deserializer) {
	this.aboveIndex = deserializer.readInt()
	this.pageSize = deserializer.readUShort()
	}

	override fun toString(): String {
		var buf = "";
		buf += "LockPaginationReq [";
		buf += " aboveIndex=" + this.aboveIndex;
		buf += " pageSize=" + this.pageSize;
		buf += "]";
		return buf
	}

	companion object {
		/**
		 * 4 bytes for aboveIndex plus 2 for pageSize.
		 */
		const val MAX_SERIALIZED_LEN = 6
	}
}
