/*
 * Defines the request for a lock's admin information, which has no fields. Its serialized form is
 * only the base content carrying discriminator 44, giving a maximum length of 1.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockGetAdminInfoReq(
) : LockPacketContent(DISCRIMINATOR) {
    companion object {
        const val MAX_SERIALIZED_LEN: Int = 1
        const val DISCRIMINATOR: Byte = 44.toByte()
    }

    override fun serialize(serializer: Serializer) {
        contentType = DISCRIMINATOR
        super.serialize(serializer)
        
    }

    override fun deserialize(deserializer: Deserializer) {
        super.deserialize(deserializer)
        // An empty body is the only check, so a mismatched discriminator is the only way this read
        // can fail.
        if (contentType != DISCRIMINATOR) { throw SerializerException("INCORRECT_DISCRIMINATOR") }
        
    }

    override fun toString(): String {
		var ret = "LockGetAdminInfoReq ["
		ret += "]"
		return  ret
	}
}
