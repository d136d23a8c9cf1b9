/*
 * Carries a firmware upgrade request for one lock file ID. serialize stamps the discriminator and
 * lets the base class write its part, then writes requestId, a one-byte file ID ordinal and
 * rebootDelay; deserialize reads the same sequence and checks the discriminator before reading any
 * fields.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockUpgradeReq(
    /**
     * Identifies this message and response.
     */
    var requestId: UShort = 0u,
    /**
     * Requests upgrade for the specified file ID.
     */
    var fileId: LockFileIdentifier = LockFileIdentifier.values()[0],
    /**
     * Delays reboot into the new firmware.
     */
    var rebootDelay: UShort = 0u,
): LockPacketContent(16) {
    override fun serialize(serializer: Serializer) {
        // Set before super.serialize so the base class always writes 16, whatever contentType held
        // before.
        contentType = DISCRIMINATOR
        super.serialize(serializer)
        serializer.writeUShort(requestId)
        // The enum goes out by ordinal, so reordering LockFileIdentifier changes the wire value,
        // and ordinals above 255 would wrap in toUByte.
        serializer.writeUByte(fileId.ordinal.toUByte())
        serializer.writeUShort(rebootDelay)
    }

    override fun deserialize(deserializer: Deserializer) {
        super.deserialize(deserializer)
        if (contentType != DISCRIMINATOR) {
            throw SerializerException("INCORRECT_DISCRIMINATOR")
        }
        requestId = deserializer.readUShort()
        let {
            val index = deserializer.readUByte().toInt()
            val values = LockFileIdentifier.values()
            // An unknown index such as 200 becomes the first enum value only if the deserializer
            // allows it; otherwise decoding throws.
            fileId = (values.getOrNull(index) ?: run {
                if (deserializer.interpretOutOfRangeEnumsAsOrdinalZero) {
                    values[0]
                } else {
                    throw SerializerException("LockFileIdentifier out of range: $index")
                }
            })
        }
        rebootDelay = deserializer.readUShort()
    }

    companion object {
        /**
         * The fields written here take 2+1+2 = 5 of these 6 bytes.
         */
        const val MAX_SERIALIZED_LEN = 6
        const val DISCRIMINATOR: Byte = 16
    }

    override fun toString(): String {
        var retval: String = ("LockUpgradeReq [")
        retval += (" requestId=${requestId}")
        retval += (" fileId=${fileId}")
        retval += (" rebootDelay=${rebootDelay}")
        retval += ("]")
        return retval
    }

}
