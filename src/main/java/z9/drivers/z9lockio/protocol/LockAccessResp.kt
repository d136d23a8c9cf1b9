/*
 * Encodes a packet content with discriminator 38 that holds a request id, an error code and a
 * granted flag. They are written after the base content and read back in the same order.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockAccessResp(
    var requestId: Short = 0,
    var errorCode: Short = 0,
    var granted: Boolean = false,
) : LockPacketContent(DISCRIMINATOR) {
    companion object {
        const val MAX_SERIALIZED_LEN = 6
        const val DISCRIMINATOR:Byte = 38
    }
    
    override fun serialize(serializer: Serializer) {
        this.contentType = DISCRIMINATOR
        super.serialize(serializer)
        serializer.writeShort(this.requestId)
        serializer.writeShort(this.errorCode)
        serializer.writeBoolean(this.granted)
    }
    
    override fun deserialize(deserializer: Deserializer) {
        super.deserialize(deserializer)
        // contentType has just been set by super.deserialize. A mismatch throws before any body
        // field is read, so requestId, errorCode and granted keep their earlier values.
        if (this.contentType != DISCRIMINATOR) throw SerializerException("INCORRECT_DISCRIMINATOR")
        this.requestId = deserializer.readShort()
        this.errorCode = deserializer.readShort()
        this.granted = deserializer.readBoolean()
    }
    
    override fun toString(): String {
        var ret = "LockAccessResp ["
        ret += " requestId=" + this.requestId
        ret += " errorCode=" + this.errorCode
        ret += " granted=" + this.granted
        ret += "]"
        return ret
    }
}
