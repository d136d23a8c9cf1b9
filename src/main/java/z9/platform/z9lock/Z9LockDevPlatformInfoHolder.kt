/*
 * Describes the Z9_LOCK device platform to the rest of the system: the door actions it supports,
 * the policy templates that apply, how software update files are validated, how BLE Z9 lock
 * credential presentations are processed, and which factory builds devices for each creation
 * template type. The description is built once when the companion object initialises, and every
 * getInstance call returns that same object. The door and placeholder controller template types
 * both map to DevCreationTemplateData_Z9_LOCK.Factory, whose generateData then picks the path by
 * type.
 */
package z9.platform.z9lock

import java.util.EnumSet

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.api.DevCreationTemplateType
import z9.om.cred.CredTechnology
import z9.om.dev.DevPlatform
import z9.om.dev.actions.DevActionType
import z9.om.policy.PolicyTemplateType
import z9.platform.DevActionCapabilities
import z9.platform.DevPlatformInfo
import z9.platform.DevPlatformInfoBuilder
import z9.platform.DevPlatformInfoHolder
import z9.platform.z9security.Z9SoftwareUpdateFileValidatorFactory

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class Z9LockDevPlatformInfoHolder : DevPlatformInfoHolder {

    /**
     * Returns the shared instance rather than building a new one.
     */
    override fun getInstance(): DevPlatformInfo {
        return devPlatformInfo
    }

    companion object {

        /**
         * The action capabilities cover mode changes, momentary unlock, and masking, unmasking and
         * resetting of forced and held door conditions. The policy templates cover card-only
         * blocking and emergency static locked or unlocked modes, each with its reset.
         */
        private val devPlatformInfo =
                DevPlatformInfoBuilder(DevPlatform.Z9_LOCK)
                        .devActionCapabilities(DevActionCapabilities(
                                DevActionType.DOOR_MODE_CHANGE,
                                DevActionType.DOOR_MOMENTARY_UNLOCK,
                                DevActionType.DOOR_FORCED_MASK,
                                DevActionType.DOOR_FORCED_UNMASK,
                                DevActionType.DOOR_FORCED_MASKING_RESET,
                                DevActionType.DOOR_HELD_MASK,
                                DevActionType.DOOR_HELD_UNMASK,
                                DevActionType.DOOR_HELD_MASKING_RESET
                        )
                        )
                        .policyTemplateTypes(EnumSet.of(
                                PolicyTemplateType.COMMAND_CRED_DOOR_MODE_BLOCKED_CARD_ONLY,
                                PolicyTemplateType.COMMAND_CRED_DOOR_MODE_BLOCKED_CARD_ONLY_RESET,
                                PolicyTemplateType.COMMAND_CRED_DOOR_MODE_EMERGENCY_STATIC_STATE_UNLOCKED,
                                PolicyTemplateType.COMMAND_CRED_DOOR_MODE_EMERGENCY_STATIC_STATE_UNLOCKED_RESET,
                                PolicyTemplateType.COMMAND_CRED_DOOR_MODE_EMERGENCY_STATIC_STATE_LOCKED,
                                PolicyTemplateType.COMMAND_CRED_DOOR_MODE_EMERGENCY_STATIC_STATE_LOCKED_RESET
                        )
                        )
                        .softwareUpdateFileValidatorFactory(Z9SoftwareUpdateFileValidatorFactory())
                        .presentCredProcessorFactory(CredTechnology.BLE_Z9_LOCK, Z9LockPresentCredProcessorFactory())
                        .add(DevCreationTemplateType.DOOR_Z9_LOCK, DevCreationTemplateData_Z9_LOCK.Factory::class.java)
                        .add(DevCreationTemplateType.IO_CONTROLLER_Z9_LOCK_PLACEHOLDER, DevCreationTemplateData_Z9_LOCK.Factory::class.java)
                        .build()
    }
}
