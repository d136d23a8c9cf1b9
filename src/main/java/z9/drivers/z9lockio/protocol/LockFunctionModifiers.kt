/*
 * Holds two duration settings that are written as a bare nested structure. There is no
 * discriminator or content type, so a containing packet must call serialize and deserialize at the
 * right point in its own field order.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer
import java.io.Serializable

class LockFunctionModifiers(
    var ipbUnlockDuration: UByte = 0u,
    var escapeAndReturnDuration: UShort = 0u
) : ProtocolSerializable, Serializable {
    companion object {
        /**
         * 3 bytes = 1 ipbUnlockDuration + 2 escapeAndReturnDuration.
         */
        const val MAX_SERIALIZED_LEN: Int = 3
    }

    override fun serialize(serializer: Serializer) {
        serializer.writeUByte(ipbUnlockDuration)
        serializer.writeUShort(escapeAndReturnDuration)
    }

    override fun deserialize(deserializer: Deserializer) {
        ipbUnlockDuration = deserializer.readUByte()
        // Must mirror the write order, or the two durations shift into each other.
        escapeAndReturnDuration = deserializer.readUShort()
    }

    override fun toString(): String {
		var ret = "LockFunctionModifiers ["
		ret += " ipbUnlockDuration=" +  ipbUnlockDuration
		ret += " escapeAndReturnDuration=" +  escapeAndReturnDuration
		ret += "]"
		return  ret
	}
}
