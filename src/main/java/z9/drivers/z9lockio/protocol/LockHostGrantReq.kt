/*
 * Builds the lock's request asking a host to decide on a credential, tagged with content
 * discriminator 20. After the base content, the payload is a request id, two enum ordinals, a
 * privacy flag and the raw credential. deserialize reads them back in that order after rejecting
 * any other content type.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

/**
 * Request for a host system to make a decision.
 */
class LockHostGrantReq(
    var requestId: Short = 0,
    var type: LockHostGrantReqType = LockHostGrantReqType.values()[0],
    var lockMode: LockMode = LockMode.values()[0],
    var privacy: Boolean = false,
    var rawCred: LockCred = LockCred()
) : LockPacketContent(20) {
    @ExperimentalUnsignedTypes
    override fun serialize(serializer: Serializer) {
        // Forces the tag before the base call so it matches this class, whatever contentType held
        // before.
        contentType = DISCRIMINATOR
        super.serialize(serializer)
        serializer.writeShort(requestId)
        serializer.writeUByte(type.ordinal.toUByte())
        serializer.writeUByte(lockMode.ordinal.toUByte())
        serializer.writeBoolean(privacy)
        rawCred.serialize(serializer)
    }

    @ExperimentalUnsignedTypes
    override fun deserialize(deserializer: Deserializer) {
        super.deserialize(deserializer)
        if (contentType != DISCRIMINATOR) {
            throw SerializerException("INCORRECT_DISCRIMINATOR")
        }
        requestId = deserializer.readShort()

        // Same range rule as in LockHostGrantConfig: LockHostGrantReqType has two values, so any
        // byte of 2 or more becomes NONE when interpretOutOfRangeEnumsAsOrdinalZero is set and
        // throws otherwise.
        var i = deserializer.readUByte().toInt()
        if (i < 0 || i >= LockHostGrantReqType.values().size) {
            if (deserializer.interpretOutOfRangeEnumsAsOrdinalZero) {
                i = 0
            } else {
                throw SerializerException("LockHostGrantReqType out of range: $i")
            }
        }
        this.type = LockHostGrantReqType.values()[i]

        i = deserializer.readUByte().toInt()
        if (i < 0 || i >= LockMode.values().size) {
            if (deserializer.interpretOutOfRangeEnumsAsOrdinalZero) {
                i = 0
            } else {
                throw SerializerException("LockMode out of range: $i")
            }
        }
        this.lockMode = LockMode.values()[i]

        privacy = deserializer.readBoolean()
        // rawCred is filled in place on the existing instance rather than replaced.
        rawCred.deserialize(deserializer)
    }

    companion object {
        const val MAX_SERIALIZED_LEN = 83
        const val DISCRIMINATOR = 20.toByte()
    }

    override fun toString(): String {
        var ret = "LockHostGrantReq ["
        ret += " requestId=$requestId"
        ret += " type=$type"
        ret += " lockMode=$lockMode"
        ret += " privacy=$privacy"
        ret += " rawCred=$rawCred"
        ret += "]"
        return ret
    }
}
