/*
 * Encodes a packet content with discriminator 37 that carries a request id and a mobile id after
 * the base content. deserialize rejects any packet whose type is not 37.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockAccessReq(
    var requestId: Short = 0,
    var mobileId: ULong = 0UL,
) : LockPacketContent(DISCRIMINATOR) {
    companion object {
        const val MAX_SERIALIZED_LEN = 11
        const val DISCRIMINATOR:Byte = 37
    }
    
    override fun serialize(serializer: Serializer) {
        // Resets contentType to 37 before super.serialize runs, so a value changed since
        // construction does not carry into the output.
        this.contentType = DISCRIMINATOR
        super.serialize(serializer)
        serializer.writeShort(this.requestId)
        serializer.writeULong(this.mobileId)
    }
    
    override fun deserialize(deserializer: Deserializer) {
        super.deserialize(deserializer)
        if (this.contentType != DISCRIMINATOR) throw SerializerException("INCORRECT_DISCRIMINATOR")
        this.requestId = deserializer.readShort()
        this.mobileId = deserializer.readULong()
    }
    
    override fun toString(): String {
        var ret = "LockAccessReq ["
        ret += " requestId=" + this.requestId
        ret += " mobileId=" + this.mobileId.toString()
        ret += "]"
        return ret
    }
}
