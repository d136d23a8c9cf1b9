/*
 * Request packet that carries a date/time configuration after the base packet header and is
 * identified by discriminator 10.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockSetTimeReq (

    var dateTimeConfig: LockDateTimeConfig = LockDateTimeConfig()

) : LockPacketContent(DISCRIMINATOR) {

    companion object {

        const val MAX_SERIALIZED_LEN = 21

        const val DISCRIMINATOR: Byte = 10

    }

    override fun serialize(serializer: Serializer) {
        // Setting the type before the base writes its header keeps discriminator 10 on the wire
        // even if contentType was changed.
        contentType = DISCRIMINATOR
        super.serialize(serializer)
        this.dateTimeConfig.serialize(serializer)
    }

    override fun deserialize(deserializer: Deserializer){
        super.deserialize(deserializer)
        // The base header must be read first so that contentType is set before this check.
        if(contentType != DISCRIMINATOR)
            throw SerializerException("INCORRECT_DISCRIMINATOR")
        this.dateTimeConfig.deserialize(deserializer)
    }

    override fun toString(): String {
        var b = "LockSetTimeReq ["
        b = b + " dateTimeConfig=" + this.dateTimeConfig
        b = b + "]"
        return b
    }

}
