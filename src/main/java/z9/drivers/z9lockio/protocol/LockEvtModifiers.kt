/*
 * Carries seven independent flags that qualify a lock event, each written as its own boolean in a
 * fixed order and read back in that same order. The order of lines in serialize and deserialize is
 * the wire layout, so swapping two lines in only one method would silently swap those flags.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer

class LockEvtModifiers(
	var priority: Boolean = false,
	var hostGrant: Boolean = false,
	var mobileGrant: Boolean = false,
	var usedCard: Boolean = false,
	var usedPin: Boolean = false,
	var emergency: Boolean = false,
	var doublePresentation: Boolean = false
) : ProtocolSerializable, Serializable {
	override fun serialize(serializer: Serializer) {
		serializer.writeBoolean(this.priority)
		serializer.writeBoolean(this.hostGrant)
		serializer.writeBoolean(this.mobileGrant)
		serializer.writeBoolean(this.usedCard)
		serializer.writeBoolean(this.usedPin)
		serializer.writeBoolean(this.emergency)
		serializer.writeBoolean(this.doublePresentation)
	}

	override fun deserialize(deserializer: Deserializer) {
		this.priority = deserializer.readBoolean()
		this.hostGrant = deserializer.readBoolean()
		this.mobileGrant = deserializer.readBoolean()
		this.usedCard = deserializer.readBoolean()
		this.usedPin = deserializer.readBoolean()
		this.emergency = deserializer.readBoolean()
		this.doublePresentation = deserializer.readBoolean()
	}

	override fun toString(): String {
		var acc = "LockEvtModifiers ["
		acc += " priority=${this.priority}"
		acc += " hostGrant=${this.hostGrant}"
		acc += " mobileGrant=${this.mobileGrant}"
		acc += " usedCard=${this.usedCard}"
		acc += " usedPin=${this.usedPin}"
		acc += " emergency=${this.emergency}"
		acc += " doublePresentation=${this.doublePresentation}"
		acc += "]"
		return acc
	}

	companion object {
		/**
		 * Matches the seven flags, so adding a flag means raising this value as well as extending
		 * both methods.
		 */
		const val MAX_SERIALIZED_LEN: Int = 7
	}
}
