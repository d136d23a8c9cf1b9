/*
 * Holds one lock credential record and converts it to and from a binary protocol stream. serialize
 * and deserialize handle the fields in the same fixed order, so a change to one must be mirrored
 * in the other. Nested records such as the dates, modifiers, actions and permissions write and
 * read themselves with the same serializer. The credential bytes have a variable length of up to
 * 16, sent after their count. The PIN and schedule arrays always take a fixed 4 and 2 bytes.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable
import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

/**
 * Defaults give an empty credential, and credBytes is sized for the largest allowed credential, 16
 * bytes.
 */
class LockCred (
    var unid: UInt = 0U,
    var effective: LockDate = LockDate(),
    var expires: LockDate = LockDate(),
    var technology: LockCredTechnology = LockCredTechnology.entries[0],
    var accessModifiers: LockAccessModifiers = LockAccessModifiers(),
    var presentationActions: LockCredActions = LockCredActions(),
    var doublePresentationActions: LockCredActions = LockCredActions(),
    var explicitActionPermissions: LockDevActionPermissions = LockDevActionPermissions(),
    var trimBitsInLastCredByte: Byte = 0,
    var numCredBytes: UByte = 0U, // Varies based on credential length.
    var credBytes: UByteArray = UByteArray(16),
    var pinDigitNybbles: UByteArray = UByteArray(4),
    var schedMaskBytes: UByteArray = UByteArray(2)
) : ProtocolSerializable, Serializable

{
    override fun serialize(serializer: Serializer) {
        serializer.writeUInt(unid)
        effective.serialize(serializer)
        expires.serialize(serializer)
        // The technology enum is sent as its ordinal in a single unsigned byte.
        serializer.writeUByte(technology.ordinal.toUByte())
        accessModifiers.serialize(serializer)
        presentationActions.serialize(serializer)
        doublePresentationActions.serialize(serializer)
        explicitActionPermissions.serialize(serializer)
        serializer.writeByte(trimBitsInLastCredByte)
        serializer.writeUByte(numCredBytes)

        // The bound keeps the loop inside credBytes: with numCredBytes 5, only credBytes[0] to
        // credBytes[4] go on the wire, and with 17 the write throws.
        if (numCredBytes.toInt() > 16) {
            throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
        }
        for (i in 0..<numCredBytes.toInt()) {
            serializer.writeUByte(credBytes[i])
        }
        // These arrays are always written at fixed lengths, so they must hold at least 4 and 2
        // entries.
        for (i in 0..<4) {
            serializer.writeUByte(pinDigitNybbles[i])
        }
        for (i in 0..<2) {
            serializer.writeUByte(schedMaskBytes[i])
        }
    }

    // Nested objects are filled in place rather than replaced, so any reference held to them sees
    // the new values.
    override fun deserialize(deserializer: Deserializer) {
        unid = deserializer.readUInt()
        effective.deserialize(deserializer)
        expires.deserialize(deserializer)
        var enumOrdinal = deserializer.readUByte().toInt()
        // An unknown ordinal either throws or, if the deserializer allows it, becomes the first
        // entry; for example, 200 with the flag set yields entries[0].
        if (enumOrdinal < 0 || enumOrdinal >= LockCredTechnology.entries.size) {
            if (!deserializer.interpretOutOfRangeEnumsAsOrdinalZero) {
                throw SerializerException("LockCredTechnology out of range: $enumOrdinal")
            }
            enumOrdinal = 0
        }
        technology = LockCredTechnology.entries[enumOrdinal]
        accessModifiers.deserialize(deserializer)
        presentationActions.deserialize(deserializer)
        doublePresentationActions.deserialize(deserializer)
        explicitActionPermissions.deserialize(deserializer)
        trimBitsInLastCredByte = deserializer.readByte()
        numCredBytes = deserializer.readUByte()

        // This check runs before any credential byte is read, so a count over 16 fails without
        // touching credBytes.
        if (numCredBytes.toInt() > 16) {
            throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
        }
        for (i in 0..<numCredBytes.toInt()) {
            credBytes[i] = deserializer.readUByte()
        }
        // Clear the unused tail of the credential buffer.
        for (i in numCredBytes.toInt()..<16) {
            credBytes[i] = 0.toUByte()
        }
        for (i in 0 ..<4) {
            pinDigitNybbles[i] = deserializer.readUByte()
        }
        for (i in 0..<2) {
            schedMaskBytes[i] = deserializer.readUByte()
        }
    }

    // Builds a single-line dump of every field in wire order, for logging.
    override fun toString(): String {
        var s = "LockCred ["
        s += " unid=" + unid.toString()
        s += " effective=" + effective
        s += " expires=" + expires
        s += " technology=" + technology
        s += " accessModifiers=" + accessModifiers
        s += " presentationActions=" + presentationActions
        s += " doublePresentationActions=" + doublePresentationActions
        s += " explicitActionPermissions=" + explicitActionPermissions
        s += " trimBitsInLastCredByte=" + trimBitsInLastCredByte
        s += " numCredBytes=" + numCredBytes.toString()
        s += " credBytes=" + credBytes.toString()
        s += " pinDigitNybbles=" + pinDigitNybbles.toString()
        s += " schedMaskBytes=" + schedMaskBytes.toString()
        s += "]"
        return s
    }

    companion object {
        /**
         * Neither serialize nor deserialize checks this value.
         */
        const val MAX_SERIALIZED_LEN = 77
    }
}
