/*
 * Carries a lock schedule record (an id, effective and expires date-times, and up to eight
 * schedule elements) and moves it to and from the binary stream in a fixed field order. serialize
 * and deserialize walk the same order and hand nested fields to their own serialize and
 * deserialize, so changing one side without the other breaks the round trip.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockSched (

    var unid: UInt = 0u,

    var effective: LockDateTime_ToMinute = LockDateTime_ToMinute(),

    var expires: LockDateTime_ToMinute = LockDateTime_ToMinute(),

    var numElements: Byte = 0,

    var elements: Array<LockSchedElement> = arrayOf()

) : ProtocolSerializable, Serializable {

    companion object {

        /**
         * Upper bound in bytes, of which eight elements at 5 bytes each account for 40.
         */
        const val MAX_SERIALIZED_LEN = 57

    }

    override fun serialize(serializer: Serializer) {
        serializer.writeUInt(this.unid)
        this.effective.serialize(serializer)
        this.expires.serialize(serializer)
        serializer.writeByte(this.numElements)
        if(this.numElements > 8)
            throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
        for(i in 0 until this.numElements) {
            this.elements[i].serialize(serializer)
        }
    }

    override fun deserialize(deserializer: Deserializer){
        this.unid = deserializer.readUInt()
        this.effective.deserialize(deserializer)
        this.expires.deserialize(deserializer)
        this.numElements = deserializer.readByte()
        // readByte is signed, so a stored count of 0x80 or more arrives negative and is rejected
        // along with counts over 8.
        if(this.numElements < 0 || this.numElements > 8)
            throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
        // The array is rebuilt to exactly the count read, replacing any previous elements.
        this.elements = Array (this.numElements.toInt()) {
            LockSchedElement()
        }
        for(i in 0 until this.numElements) {
            this.elements[i].deserialize(deserializer)
        }
    }

    override fun toString(): String {
        var b = "LockSched ["
        b = b + " unid=" + this.unid
        b = b + " effective=" + this.effective
        b = b + " expires=" + this.expires
        b = b + " numElements=" + this.numElements
        b = b+ " elements=" + this.elements
        b = b + "]"
        return b
    }

}
