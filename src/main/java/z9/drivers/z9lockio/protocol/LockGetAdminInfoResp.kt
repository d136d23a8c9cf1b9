/*
 * Defines the reply to the admin-info request. It holds date and time settings, a version number,
 * id, model, brand, licence flag and status. Nested objects are serialized by their own methods,
 * with the scalar fields between them, after the base writes discriminator 45. deserialize walks
 * the same order and fills the existing nested instances.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

class LockGetAdminInfoResp(
    var dateTimeConfig: LockDateTimeConfig = LockDateTimeConfig(),
    var versionNumber: LockVersionNumber = LockVersionNumber(),
    var id: ULong = 0u,
    var model: UByte = 0u,
    var brand: UByte = 0u,
    var licensed: Boolean = false,
    var status: LockStatus = LockStatus()
) : LockPacketContent(DISCRIMINATOR) {
    companion object {
        /**
         * 47 bytes = 1 base + 8 id + 1 model + 1 brand + 1 licensed + the three nested structures,
         * which leaves 35 bytes for those.
         */
        const val MAX_SERIALIZED_LEN: Int = 47
        const val DISCRIMINATOR: Byte = 45.toByte()
    }

    override fun serialize(serializer: Serializer) {
        contentType = DISCRIMINATOR
        super.serialize(serializer)
        // Nested writes are placed between the scalar fields, and deserialize must keep exactly
        // this sequence.
        dateTimeConfig.serialize(serializer)
        versionNumber.serialize(serializer)
        serializer.writeULong(id)
        serializer.writeUByte(model)
        serializer.writeUByte(brand)
        serializer.writeBoolean(licensed)
        status.serialize(serializer)
    }

    override fun deserialize(deserializer: Deserializer) {
        super.deserialize(deserializer)
        if (contentType != DISCRIMINATOR) { throw SerializerException("INCORRECT_DISCRIMINATOR") }
        // Fills the instance already held rather than replacing it, so any reference to the old
        // object sees the new values.
        dateTimeConfig.deserialize(deserializer)
        versionNumber.deserialize(deserializer)
        id = deserializer.readULong()
        model = deserializer.readUByte()
        brand = deserializer.readUByte()
        licensed = deserializer.readBoolean()
        status.deserialize(deserializer)
    }

    override fun toString(): String {
		var ret = "LockGetAdminInfoResp ["
		ret += " dateTimeConfig=" +  dateTimeConfig
		ret += " versionNumber=" +  versionNumber
		ret += " id=" +  id
		ret += " model=" +  model
		ret += " brand=" +  brand
		ret += " licensed=" +  licensed
		ret += " status=" +  status
		ret += "]"
		return  ret
	}
}
