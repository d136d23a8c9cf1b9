/*
 * Holds a lock's configuration settings and converts them to and from the protocol byte stream in
 * one fixed field order. serialize and deserialize walk the same sequence. Nested config objects
 * delegate to their own serialize/deserialize, scalar fields go out as single unsigned bytes or
 * booleans, and the two enum fields travel as their ordinal in one byte. The event-policy list
 * comes last as a one-byte count followed by that many policies, capped at 32. Any change to field
 * order or width must be made in both methods together.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable
import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

/**
 * Every parameter has a default, so LockConfig() gives an instance that deserialize can fill in
 * place; the enum defaults take the first declared constant.
 */
class LockConfig(
    var credTechnologies: LockCredTechnologies = LockCredTechnologies(),
    var function: LockFunction = LockFunction.values()[0],
    var functionModifiers: LockFunctionModifiers = LockFunctionModifiers(),
    var strikeTime: UByte = 0u,
    var extendedStrikeTime: UByte = 0u,
    var heldTime: UByte = 0u,
    var extendedHeldTime: UByte = 0u,
    var defaultDoorForcedMasking: Boolean = false,
    var defaultDoorHeldMasking: Boolean = false,
    var defaultLockMode: LockMode = LockMode.values()[0],
    var hostGrantConfig: LockHostGrantConfig = LockHostGrantConfig(),
    var maxPinLength: UByte = 0u,
    var timeZone: LockTimeZone = LockTimeZone(),
    var numEvtPolicy: UByte = 0u,
    var evtPolicies: Array<LockEvtPolicy> = arrayOf()
) : ProtocolSerializable, Serializable {

    companion object {
        const val MAX_SERIALIZED_LEN = 137
    }

    override fun serialize(serializer: Serializer) {
        this.credTechnologies.serialize(serializer)
        // The enum is sent as its ordinal, so reordering the LockFunction constants changes the
        // value on the wire.
        serializer.writeUByte(this.function.ordinal.toUByte())
        this.functionModifiers.serialize(serializer)
        serializer.writeUByte(this.strikeTime)
        serializer.writeUByte(this.extendedStrikeTime)
        serializer.writeUByte(this.heldTime)
        serializer.writeUByte(this.extendedHeldTime)
        serializer.writeBoolean(this.defaultDoorForcedMasking)
        serializer.writeBoolean(this.defaultDoorHeldMasking)
        serializer.writeUByte(this.defaultLockMode.ordinal.toUByte())
        this.hostGrantConfig.serialize(serializer)
        serializer.writeUByte(this.maxPinLength)
        this.timeZone.serialize(serializer)

        // The count byte comes from numEvtPolicy, not evtPolicies.size, and only the first
        // numEvtPolicy entries are written. For numEvtPolicy = 3 this writes byte 3 and then
        // policies 0 to 2; for 0 the range 0..-1 is empty and nothing follows the count.
        serializer.writeUByte(this.numEvtPolicy)
        var arrayLen = this.numEvtPolicy.toInt()
        if(arrayLen > 32) {
            throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
        }
        for(i in 0..(arrayLen - 1)) {
            this.evtPolicies[i].serialize(serializer)
        }
    }

    override fun deserialize(deserializer: Deserializer) {
        // Nested objects are filled in place on the instances already held rather than replaced.
        this.credTechnologies.deserialize(deserializer)
        run {
            // An ordinal at or past LockFunction.values().size falls back to the first constant
            // when the deserializer's interpretOutOfRangeEnumsAsOrdinalZero flag is set, and
            // otherwise aborts with SerializerException.
            var enumOrdinal = deserializer.readUByte().toInt()
            if (enumOrdinal !in 0 until LockFunction.values().size) {
                if(deserializer.interpretOutOfRangeEnumsAsOrdinalZero) {
                    enumOrdinal = 0
                } else {
                    throw SerializerException("LockFunction out of range: $enumOrdinal")
                }
            }
            this.function = LockFunction.values()[enumOrdinal]
        }
        this.functionModifiers.deserialize(deserializer)
        this.strikeTime = deserializer.readUByte()
        this.extendedStrikeTime = deserializer.readUByte()
        this.heldTime = deserializer.readUByte()
        this.extendedHeldTime = deserializer.readUByte()
        this.defaultDoorForcedMasking = deserializer.readBoolean()
        this.defaultDoorHeldMasking = deserializer.readBoolean()
        run {
            // The same range check and fallback as for function, applied to LockMode.
            var enumOrdinal = deserializer.readUByte().toInt()
            if (enumOrdinal !in 0 until LockMode.values().size) {
                if(deserializer.interpretOutOfRangeEnumsAsOrdinalZero) {
                    enumOrdinal = 0
                } else {
                    throw SerializerException("LockMode out of range: $enumOrdinal")
                }
            }
            this.defaultLockMode = LockMode.values()[enumOrdinal]
        }
        this.hostGrantConfig.deserialize(deserializer)
        this.maxPinLength = deserializer.readUByte()
        this.timeZone.deserialize(deserializer)

        this.numEvtPolicy = deserializer.readUByte()
        var arrayLen = this.numEvtPolicy.toInt()
        // Counts above 32 are rejected before any array is allocated, which bounds the array to 32
        // policies.
        if(arrayLen > 32) {
            throw SerializerException("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS")
        }
        // The array is rebuilt at exactly the received count, so after deserialize
        // evtPolicies.size matches numEvtPolicy.
        this.evtPolicies = Array<LockEvtPolicy>(arrayLen) { LockEvtPolicy() }
        for(i in 0..(arrayLen - 1)) {
            this.evtPolicies[i].deserialize(deserializer)
        }
    }

    /**
     * Lists every field in declaration order; evtPolicies uses contentToString so that element
     * values appear rather than the array identity.
     */
    override fun toString(): String {
        var b = StringBuilder()
        b.append("LockConfig [")
        b.append(" credTechnologies=")
        b.append(this.credTechnologies.toString())
        b.append(" function=")
        b.append(this.function.toString())
        b.append(" functionModifiers=")
        b.append(this.functionModifiers.toString())
        b.append(" strikeTime=")
        b.append(this.strikeTime.toString())
        b.append(" extendedStrikeTime=")
        b.append(this.extendedStrikeTime.toString())
        b.append(" heldTime=")
        b.append(this.heldTime.toString())
        b.append(" extendedHeldTime=")
        b.append(this.extendedHeldTime.toString())
        b.append(" defaultDoorForcedMasking=")
        b.append(this.defaultDoorForcedMasking)
        b.append(" defaultDoorHeldMasking=")
        b.append(this.defaultDoorHeldMasking)
        b.append(" defaultLockMode=")
        b.append(this.defaultLockMode.toString())
        b.append(" hostGrantConfig=")
        b.append(this.hostGrantConfig.toString())
        b.append(" maxPinLength=")
        b.append(this.maxPinLength.toString())
        b.append(" timeZone=")
        b.append(this.timeZone.toString())
        b.append(" numEvtPolicy=")
        b.append(this.numEvtPolicy.toString())
        b.append(" evtPolicies=")
        b.append(this.evtPolicies.contentToString())
        b.append("]")
        return b.toString()
    }
}
