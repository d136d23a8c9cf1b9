/*
 * Holds four raw unsigned bytes, month, nth, dayOfWeek and hour, written and read in that order
 * with no range checks. Unlike the packet content classes, it has no tag and no discriminator
 * check, so a caller must know where it sits in the stream. It also implements
 * java.io.Serializable.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer
import java.io.Serializable

class LockDstTransition (
    var month: UByte = 0u,
    var nth: UByte = 0u,
    var dayOfWeek: UByte = 0u,
    var hour: UByte = 0u
) : ProtocolSerializable, Serializable {
    override fun serialize(serializer: Serializer) {
        serializer.writeUByte(month)
        serializer.writeUByte(nth)
        serializer.writeUByte(dayOfWeek)
        serializer.writeUByte(hour)
    }

    override fun deserialize(deserializer: Deserializer) {
        month = deserializer.readUByte()
        nth = deserializer.readUByte()
        dayOfWeek = deserializer.readUByte()
        hour = deserializer.readUByte()
    }

    override fun toString(): String {
        var b: StringBuilder = StringBuilder()
        b.append("LockDstTransition [")
        b.append(" month=")
        b.append(month)
        b.append(" nth=")
        b.append(nth)
        b.append(" dayOfWeek=")
        b.append(dayOfWeek)
        b.append(" hour=")
        b.append(hour)
         b.append("]")
        return b.toString()
    }

    companion object {
        /**
         * One byte per field, four in total, with nothing written before them.
         */
        const val MAX_SERIALIZED_LEN: Int = 4
    }
}
