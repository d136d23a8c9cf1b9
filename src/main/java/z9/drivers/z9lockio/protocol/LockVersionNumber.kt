/*
 * Holds a major.minor.revision version as three unsigned bytes, each from 0 to 255, written and
 * read in that order with no header or discriminator. It also implements java.io.Serializable, so
 * the JVM can serialize it directly.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer

class LockVersionNumber(
    var major: UByte = 0u,
    var minor: UByte = 0u,
    var revision: UByte = 0u,
): ProtocolSerializable, Serializable {
    /**
     * The write order must match deserialize exactly, because the bytes carry no field tags.
     */
    override fun serialize(serializer: Serializer) {
        serializer.writeUByte(major)
        serializer.writeUByte(minor)
        serializer.writeUByte(revision)
    }

    override fun deserialize(deserializer: Deserializer) {
        major = deserializer.readUByte()
        minor = deserializer.readUByte()
        revision = deserializer.readUByte()
    }

    companion object {
        const val MAX_SERIALIZED_LEN = 3
    }

    override fun toString(): String {
        var retval: String = ("LockVersionNumber [")
        retval += (" major=${major}")
        retval += (" minor=${minor}")
        retval += (" revision=${revision}")
        retval += ("]")
        return retval
    }

}
