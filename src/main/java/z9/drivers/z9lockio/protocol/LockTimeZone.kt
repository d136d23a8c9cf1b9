/*
 * Describes a lock's time zone as a standard offset, a DST offset and the two transitions between
 * them. These are encoded as two shorts followed by each transition's own serialized form.
 * Serialize and deserialize walk the fields in the same order and hand the nested transitions the
 * same serializer.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer

class LockTimeZone(
    var standardOffset: Short = 0,
    var dstOffset: Short = 0,
    var standardTransition: LockDstTransition = z9.drivers.z9lockio.protocol.LockDstTransition(),
    var dstTransition: LockDstTransition = z9.drivers.z9lockio.protocol.LockDstTransition()
) : ProtocolSerializable, Serializable {

    override fun serialize(serializer: Serializer) {
        serializer.writeShort(this.standardOffset)
        serializer.writeShort(this.dstOffset)
        this.standardTransition.serialize(serializer)
        this.dstTransition.serialize(serializer)
    }

    override fun deserialize(deserializer: Deserializer) {
        this.standardOffset = deserializer.readShort()
        this.dstOffset = deserializer.readShort()
        // Transitions are decoded into the existing objects in place. A LockDstTransition passed
        // to the constructor and shared elsewhere is overwritten too.
        this.standardTransition.deserialize(deserializer)
        this.dstTransition.deserialize(deserializer)
    }

    override fun toString(): String {
        var repr = "LockTimeZone ["
        repr +=" standardOffset=$standardOffset"
        repr +=" dstOffset=$dstOffset"
        repr +=" standardTransition=$standardTransition"
        repr +=" dstTransition=$dstTransition"
        repr += "]"
        return repr
    }

    companion object {
        const val MAX_SERIALIZED_LEN = 12
    }
}
