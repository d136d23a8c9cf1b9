/*
 * Carries the error code a lock sends back for a set-time request as lock packet content tagged
 * 11. Serialize forces that tag before the base header is written.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockSetTimeResp(var errorCode: Short = 0) : LockPacketContent(DISCRIMINATOR) {
    override fun serialize(serializer: Serializer) {
        contentType = DISCRIMINATOR
        super.serialize(serializer)
        serializer.writeShort(errorCode)
    }

    override fun deserialize(deserializer: Deserializer) {
        super.deserialize(deserializer)
        // This check runs only after super.deserialize has filled contentType, so any other tag
        // fails before errorCode is read.
        if (contentType != DISCRIMINATOR) throw SerializerException("INCORRECT_DISCRIMINATOR")
        errorCode = deserializer.readShort()
    }

    override fun toString(): String {
        var repr = "LockSetTimeResp ["
        repr +=" errorCode=$errorCode"
        repr += "]"
        return repr
    }

    companion object {
        const val MAX_SERIALIZED_LEN = 3
        const val DISCRIMINATOR: Byte = 11
    }
}
