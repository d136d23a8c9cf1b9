/*
 * Carries one authorization record as a lock packet content whose type byte is `DISCRIMINATOR`.
 * Serializing stamps that type, lets the base class write its header, then writes the ids, the
 * nested `LockCred`, and two length-prefixed arrays. For each array, only the first `count`
 * entries go on the wire. Deserializing reverses the steps and rejects a wrong type or an
 * out-of-range count. It then zeroes the unused array slots, so a reused instance holds no stale
 * entries from an earlier read.
 */
package z9.drivers.z9lockio.protocol

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

/**
 * `schedUnids` has 15 slots and `sharedSecretBytes` has 16. The `num*` fields say how many of
 * those slots are in use.
 */
public class LockCredAuthorization(
	public var mobileId: ULong = 0UL,
	public var lockId: ULong = 0UL,
	public var cred: LockCred = LockCred(),
	public var numSchedUnids: UByte = 0u,
	public var schedUnids: UIntArray = UIntArray(15),
	public var numSharedSecretBytes: Byte = 0,
	public var sharedSecretBytes: UByteArray = UByteArray(16)
) : LockPacketContent(DISCRIMINATOR) {

    companion object {
        public const val MAX_SERIALIZED_LEN: Int = 172
        /**
         * The type byte that the base header carries and that `deserialize` checks.
         */
        public const val DISCRIMINATOR: Byte = 35
    }

    public override fun serialize(serializer: Serializer) {
        // This is set before `super.serialize` so the base header always carries 35, even if
        // `contentType` was changed.
        contentType = DISCRIMINATOR
        super.serialize(serializer)
        serializer.writeULong(mobileId)
        serializer.writeULong(lockId)
        cred.serialize(serializer)
        serializer.writeUByte(numSchedUnids)
        // The count byte is written before this bound check, so a failed call leaves a partial
        // packet in the serializer. With a count of 3, only `schedUnids[0..2]` are written.
        val length_3: UInt = numSchedUnids.toUInt()
        if (length_3 > 15u) {
            throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
        }
        var _i: UInt = 0u
        while (_i < length_3) {
            serializer.writeUInt(schedUnids[_i.toInt()])
            _i++
        }
        serializer.writeByte(numSharedSecretBytes)
        // With a count of 4, only `sharedSecretBytes[0..3]` are written.
        if (numSharedSecretBytes > 16) {
            throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
        }
        val length_5: Int = numSharedSecretBytes.toInt()
        var _j: Int = 0
        while (_j < length_5) {
            serializer.writeUByte(sharedSecretBytes[_j])
            _j++
        }
    }

    public override fun deserialize(deserializer: Deserializer) {
        super.deserialize(deserializer)
        // The header has already been consumed when this throws, so the stream position is past
        // it.
        if (contentType != DISCRIMINATOR) {
            throw SerializerException("INCORRECT_DISCRIMINATOR")
        }
        mobileId = deserializer.readULong()
        lockId = deserializer.readULong()
        cred.deserialize(deserializer)
        numSchedUnids = deserializer.readUByte()
        val length_3: UInt = numSchedUnids.toUInt()
        if (length_3 > 15u) {
            throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
        }
        var _i: UInt = 0u
        while (_i < length_3) {
            schedUnids[_i.toInt()] = deserializer.readUInt()
            _i++
        }
        // Zero the unused tail of the array
        do {
            // `_i` continues from the count, so a count of 3 zeroes indices 3 through 14. A count
            // of 15 breaks on the first pass without writing anything.
            if (_i > 14u) {
                break
            }
            schedUnids[_i.toInt()] = 0u
            _i++
        } while (true)
        numSharedSecretBytes = deserializer.readByte()
        // Rejects negative counts as well as counts above 16 before any array index is touched.
        if (numSharedSecretBytes < 0 || numSharedSecretBytes > 16) {
            throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
        }
        val length_5: Int = numSharedSecretBytes.toInt()
        var _j: Int = 0
        while (_j < length_5) {
            sharedSecretBytes[_j] = deserializer.readUByte()
            _j++
        }
        // Zero the unused tail of the array
        _j = length_5
        do {
            // A count of 16 breaks at once, while a count of 4 zeroes indices 4 through 15.
            if (_j > 15) {
                break
            }
            sharedSecretBytes[_j] = 0u
            _j++
        } while (true)
    }

    /**
     * Prints the whole arrays rather than only the first `num*` entries.
     */
    public override fun toString(): String {
        var b = "LockCredAuthorization ["
        b += " mobileId=" + mobileId
        b += " lockId=" + lockId
        b += " cred=" + cred
        b += " numSchedUnids=" + numSchedUnids
        b += " schedUnids=" + schedUnids
        b += " numSharedSecretBytes=" + numSharedSecretBytes
        b += " sharedSecretBytes=" + sharedSecretBytes
        b += "]"
        return b
    }
}
