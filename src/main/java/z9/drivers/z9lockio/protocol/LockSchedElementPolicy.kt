/*
 * Wraps a single policy assertion and serializes it by handing the work entirely to that
 * assertion, adding no bytes of its own.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer

class LockSchedElementPolicy (

    var assertion: LockPolicyAssertion = LockPolicyAssertion()

) : ProtocolSerializable, Serializable {

    companion object {

        /**
         * Matches the 7 bytes counted per element in LockSchedPolicy's 59-byte maximum.
         */
        const val MAX_SERIALIZED_LEN = 7

    }

    override fun serialize(serializer: Serializer) {
        this.assertion.serialize(serializer)
    }

    override fun deserialize(deserializer: Deserializer){
        this.assertion.deserialize(deserializer)
    }

    override fun toString(): String {
        var b = "LockSchedElementPolicy ["
        b = b + " assertion=" + this.assertion
        b = b + "]"
        return b
    }

}
