/*
 * Two booleans, suppress and priority, written and read in that order with no type byte ahead of
 * them, unlike the discriminated content classes.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer

/**
 * Also implements java.io.Serializable, so instances can pass through Java object serialization as
 * well as the protocol serializer.
 */
@kotlin.ExperimentalUnsignedTypes
class LockEvtDelta(
		var suppress: Boolean = false,
		var priority: Boolean = false
	) : ProtocolSerializable, Serializable {

	companion object {
		const val MAX_SERIALIZED_LEN = 2
	}

	override fun serialize(serializer: Serializer) {
		serializer.writeBoolean(this.suppress)
		serializer.writeBoolean(this.priority)
	}

	override fun deserialize(deserializer: Deserializer) {
		this.suppress = deserializer.readBoolean()
		this.priority = deserializer.readBoolean()
	}

	override fun toString() : String {
		var ret : String

		ret = "LockEvtDelta ["
		ret += " suppress=" + this.suppress
		ret += " priority=" + this.priority
		ret += "]"

		return ret
	}

}
