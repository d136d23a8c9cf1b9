/*
 * Encodes a schedule policy as a schedule id byte, an action stored as its enum ordinal, and a
 * counted list of at most eight element policies. deserialize mirrors serialize field by field and
 * checks both the ordinal and the count before it builds any objects.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockSchedPolicy (

    var schedOid: UByte = 0u,

    var action: LockDevActionType = LockDevActionType.values()[0],

    var numElements: Byte = 0,

    var elements: Array<LockSchedElementPolicy> = arrayOf()

) : ProtocolSerializable, Serializable {

    companion object {

        /**
         * Worked bound: 1 id byte + 1 action byte + 1 count byte + 8 elements × 7 bytes = 59.
         */
        const val MAX_SERIALIZED_LEN = 59

    }

    override fun serialize(serializer: Serializer) {
        serializer.writeUByte(this.schedOid)
        // The ordinal is the wire value, so reordering the LockDevActionType values changes the
        // encoding.
        serializer.writeUByte(this.action.ordinal.toUByte())
        serializer.writeByte(this.numElements)
        if(this.numElements > 8)
            throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
        for(i in 0 until this.numElements) {
            this.elements[i].serialize(serializer)
        }
    }

    override fun deserialize(deserializer: Deserializer){
        this.schedOid = deserializer.readUByte()
        var enumOrdinal = deserializer.readUByte().toInt()
        // The UByte widens to 0..255, so only the upper check can fire. An unknown ordinal either
        // throws or, when the deserializer allows it, becomes ordinal 0.
        if(enumOrdinal < 0 || enumOrdinal >= LockDevActionType.values().size) {
            if(!deserializer.interpretOutOfRangeEnumsAsOrdinalZero)
                throw SerializerException("LockDevActionType out of range: $enumOrdinal")
            enumOrdinal = 0
        }
        this.action = LockDevActionType.values()[enumOrdinal]
        this.numElements = deserializer.readByte()
        if(this.numElements < 0 || this.numElements > 8)
            throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
        this.elements = Array (this.numElements.toInt()) {
            LockSchedElementPolicy()
        }
        for(i in 0 until this.numElements) {
            this.elements[i].deserialize(deserializer)
        }
    }

    override fun toString(): String {
        var b = "LockSchedPolicy ["
        b = b + " schedOid=" + this.schedOid
        b = b + " action=" + this.action
        b = b + " numElements=" + this.numElements
        b = b+ " elements=" + this.elements.contentToString()
        b = b + "]"
        return b
    }

}
