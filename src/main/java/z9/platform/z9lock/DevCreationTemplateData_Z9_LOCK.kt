/*
 * Builds Z9 lock door devices, or one placeholder integration IO controller, from a
 * DevCreationTemplateParams, depending on its template type. Z9LockDevPlatformInfoHolder registers
 * the nested Factory for both template types; the Factory wraps the params in an instance, and
 * generateData then dispatches by type. Each path first verifies the Z9_LOCK platform licence,
 * then its *_Licensed method fills in the devices, links them to the parent dev and node, and
 * returns them in a DevCreationTemplateDataResult. Door addresses are chosen by scanning the
 * parent's physical children, so doors created earlier in the same call are visible to later ones.
 */
package z9.platform.z9lock

import java.security.NoSuchAlgorithmException
import java.util.ArrayList

import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import org.joda.time.DateTimeZone

import z9.db.DbFacade
import z9.db.UniqueNameHelper
import z9.db.commondata.CommonDoorModes
import z9.db.importexport.demodata.DevCreationTemplateData
import z9.db.importexport.demodata.DevCreationTemplateDataFactory
import z9.db.importexport.demodata.DevCreationTemplateDataResult
import z9.db.importexport.demodata.DevNamer
import z9.db.importexport.demodata.DoorNamer
import z9.drivers.spcore.SpCoreDriverHelper
import z9.drivers.z9lockio.om.Z9LockDoorDevModConfig
import z9.license.LicenseFacade
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Account
import z9.om.Node
import z9.om.api.DevCreationTemplateParams
import z9.om.api.DevCreationTemplateType
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.encryptionkeys.EncryptionKeyRef
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevSubType
import z9.om.dev.DevType
import z9.om.dev.DevUse
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.presentation.StringFormatter
import z9.util.Logging
import z9.util.NullSafe
import z9.xml.DevRef
import z9.xml.EncryptionKeyRefRef

/**
 * @exclude Java
 */
@NoObfuscate(reason = NoObfuscateReason.EXTERNAL)
class DevCreationTemplateData_Z9_LOCK(nodeId: Long?,
                                      language: String?,
                                      devCreationTemplateParams: DevCreationTemplateParams,
                                      private val dataLayouts: List<DataLayout>) : DevCreationTemplateData(nodeId, language, devCreationTemplateParams) {

    /**
     * Holds no state, so each call gives a fresh params or template data object; its class is
     * registered for both Z9 lock template types.
     */
    class Factory : DevCreationTemplateDataFactory {

        /**
         * The returned params hold only the requested type; every other field is left as the
         * DevCreationTemplateParams constructor sets it.
         */
        override fun createDevCreationTemplateParams(type: DevCreationTemplateType): DevCreationTemplateParams {
            return DevCreationTemplateParams(type)
        }

        /**
         * The nodeId and language here are non-null but are passed to a constructor that also
         * accepts nulls.
         */
        override fun createTemplateData(nodeId: Long,
                                        language: String,
                                        devCreationTemplateParams: DevCreationTemplateParams,
                                        dataLayouts: List<DataLayout>): DevCreationTemplateData {
            return DevCreationTemplateData_Z9_LOCK(nodeId, language, devCreationTemplateParams, dataLayouts)
        }
    }

    /**
     * Any type other than the two registered ones is rejected with IllegalArgumentException before
     * any licence check or device is built.
     */
    override fun generateData(session: Session, node: Node, parentDev: Dev, account: Account?): DevCreationTemplateDataResult {
        return if (devCreationTemplateParams.type == DevCreationTemplateType.DOOR_Z9_LOCK) {
            generateData_Lock(session, node, parentDev, account)
        } else if (devCreationTemplateParams.type == DevCreationTemplateType.IO_CONTROLLER_Z9_LOCK_PLACEHOLDER) {
            generateData_Controller(session, node, parentDev, account)
        } else throw IllegalArgumentException("Unknown/unsupported DevCreationTemplateType: " + devCreationTemplateParams
                .type)

    }

    private fun generateData_Lock(session: Session,
                                  node: Node,
                                  parentDev: Dev,
                                  account: Account?): DevCreationTemplateDataResult {
        // The licence for the account is verified before any door is built or attached to
        // parentDev.
        LicenseFacade.verifyDevPlatform(DevPlatform.Z9_LOCK, account)
        return generateData_Lock_Licensed(session, node, parentDev, account)
    }

    /**
     * The rest of [generateData_Lock], after its licence check.
     */
    internal fun generateData_Lock_Licensed(session: Session,
                                            node: Node,
                                            parentDev: Dev,
                                            account: Account?): DevCreationTemplateDataResult {
        val stringFormatter = StringFormatter.INSTANCE(language)
        val devs = ArrayList<Dev>()
        // The type is checked again because this internal method can be called directly without
        // going through generateData; any other type throws in the else branch.
        if (devCreationTemplateParams.type == DevCreationTemplateType.DOOR_Z9_LOCK) {
            val quantity = devCreationTemplateParams.quantity
            // A null quantity means one door; a quantity of zero or less gives an empty range, so
            // no door is created and the result is empty.
            val doorsToCreate = if (quantity != null) quantity else 1

            val doorToControllerParent = parentDev

            for (doorToCreateCount in 0 until doorsToCreate) {
                val door = Door()
                // The Z9 lock mod config is linked back to its door before applyTo runs.
                door.devModConfig = Z9LockDoorDevModConfig()
                door.devModConfig!!.dev = door
                door.devConfig.devCreationTemplateType = DevCreationTemplateType.DOOR_Z9_LOCK
                var newAddress: Int? = null
                // Picks the lowest address in 0..65535 not already used by a Z9 lock door under
                // the parent. Each new door is added to the parent's physicalChildren further
                // down, so the next iteration skips it. For example, existing children at "0" and
                // "2" give 1 to the first new door and 3 to the second.
                for (addressAttempt in MIN_DOOR_ADDRESS..MAX_DOOR_ADDRESS) {
                    if (doorAddressAvailable(doorToControllerParent, addressAttempt)) {
                        newAddress = addressAttempt
                        break
                    }
                }
                // Reached only when all 65536 addresses are taken; doors built earlier in this
                // call stay attached to the parent.
                if (newAddress == null) {
                    throw Exception("No available address from $MIN_DOOR_ADDRESS to $MAX_DOOR_ADDRESS")
                }
                // The address is stored as a decimal string, the same form that
                // doorAddressAvailable compares against.
                door.address = "" + newAddress
                // Apply name/params.
                if (devCreationTemplateParams.doorNames != null && devCreationTemplateParams.doorNames.size > doorToCreateCount)
                // Explicitly set name of door
                {
                    // Names are matched by position: the n-th door takes doorNames[n] when the
                    // list is long enough, otherwise it gets the generated name.
                    door.name = devCreationTemplateParams.doorNames[doorToCreateCount]
                } else
                // Generate a default name
                {
                    // The default name is built from the parent's name, the localised door type
                    // and the address plus one, so address 0 produces a name ending in "1".
                    door.name = DoorNamer.buildDoorName(doorToControllerParent.name + " ", stringFormatter.devTypeToStr(DevType.DOOR) + " " + (newAddress + 1))
                }
                devCreationTemplateParams.applyTo(door, session)
                // The config is re-cast with ObjectModel.proxySafeCast after applyTo has run,
                // keeping the field typed as Z9LockDoorDevModConfig.
                door.devModConfig = ObjectModel.proxySafeCast(door.devModConfig, Z9LockDoorDevModConfig::class.java)
                door.enabled = true
                // A devMod in the params overrides DOOR_Z9_LOCK. doorAddressAvailable counts only
                // children whose devMod, or its parentDevMod, is DOOR_Z9_LOCK.
                if (devCreationTemplateParams.devMod == null) {
                    door.devMod = DevMod.DOOR_Z9_LOCK
                } else {
                    door.devMod = devCreationTemplateParams.devMod
                }
                door.devPlatform = DevPlatform.Z9_LOCK

                // Apply default door config - Note: Some dev door config items are set in
                // applyTo
                val doorConfig = door.doorConfig
                // These door config values are set after applyTo, so they override anything the
                // params supplied for the same fields.
                doorConfig.devActionsDisabled = true
                doorConfig.ignoreParentEmergencyStaticStateLocked = true
                doorConfig.ignoreParentEmergencyStaticStateUnlocked = true
                // Linking in both directions is what lets the address search for the next door see
                // this one.
                door.physicalParent = doorToControllerParent
                doorToControllerParent.physicalChildren.add(door)

                doorConfig.defaultDoorMode = CommonDoorModes.CARD_ONLY()

                if (devCreationTemplateParams.doorStrikeTime != null) {
                    doorConfig.strikeTime = devCreationTemplateParams.doorStrikeTime
                } else {
                    doorConfig.strikeTime = DEFAULT_STRIKE_TIME
                }

                if (devCreationTemplateParams != null && devCreationTemplateParams.doorExtendedStrikeTime != null) {
                    doorConfig.extendedStrikeTime = devCreationTemplateParams.doorExtendedStrikeTime
                } else {
                    // The extended strike time defaults to three times the strike time already
                    // chosen: the 5000 ms default gives 15000 ms, and a 2000 ms strike from the
                    // params gives 6000 ms.
                    doorConfig.extendedStrikeTime = DEFAULT_EXTENDED_STRIKE_TIME(doorConfig.strikeTime)
                }

                // Held times always take the defaults here, 60000 ms and 180000 ms extended,
                // replacing any value that applyTo set.
                doorConfig.heldTime = DEFAULT_HELD_TIME
                doorConfig.extendedHeldTime = DEFAULT_EXTENDED_HELD_TIME(doorConfig.heldTime)

                doorConfig.suppressRexEvt = true

                door.node = node
                door.account = account

                // The time zone is filled in only if applyTo left it null. The parent's zone is
                // preferred; otherwise the door's resolved zone, falling back to the JVM default
                // id, is mapped to a controller-preferred id.
                if (door.timeZone == null) {

                    // Prefer parent dev time zone, if set
                    val parentDevTimeZone = DbFacade.getTimeZone(doorToControllerParent, null)

                    if (parentDevTimeZone != null) {
                        door.timeZone = parentDevTimeZone
                    } else {
                        door.timeZone = SpCoreDriverHelper.mapTimeZoneIdToControllerPreferred(
                                DbFacade.getTimeZone(door, DateTimeZone.getDefault().id))
                    }
                }

                if (door.ignoreDaylightSavings == null) {
                    door.ignoreDaylightSavings = false
                }

                // Runs once the name is final, so the uniqueness check sees the name the door
                // keeps.
                UniqueNameHelper.ensureNameUnique_Dev(door, session)

                // A single key ref from the params is shared by every door in this call; without
                // one, the doors are still created and only a warning is logged.
                val doorEncryptionKeyRefUnid = devCreationTemplateParams.encryptionKeyRefUnid
                if (doorEncryptionKeyRefUnid == null) {
                    logger.warn(Logging.logPrefix(account) + "No encryptionKeyRefUnid")
                } else {
                    val encryptionKeyRef = session.load(EncryptionKeyRef::class.java, doorEncryptionKeyRefUnid)
                    logger.info("Using " + EncryptionKeyRefRef(encryptionKeyRef))
                    doorConfig.encryptionKeyRef = encryptionKeyRef
                }

                devs.add(door)
                // End Door for loop.
            }
        } else {
            throw IllegalArgumentException("Unknown/unsupported DevCreationTemplateType: " + devCreationTemplateParams
                    .type)
        }
        return DevCreationTemplateDataResult(devs)
    }

    private fun generateData_Controller(session: Session,
                                        node: Node,
                                        parentDev: Dev,
                                        account: Account?): DevCreationTemplateDataResult {
        // The licence for the account is verified before the controller is built.
        LicenseFacade.verifyDevPlatform(DevPlatform.Z9_LOCK, account)
        return generateData_Controller_Licensed(session, node, parentDev, account)
    }

    /**
     * The rest of [generateData_Controller], after its licence check.
     */
    internal fun generateData_Controller_Licensed(session: Session,
                                                  node: Node,
                                                  parentDev: Dev,
                                                  account: Account?): DevCreationTemplateDataResult {
        StringFormatter.INSTANCE(language)
        val devs = ArrayList<Dev>()
        // The DevNamer is used only if applyTo leaves the controller's name null.
        val devNamer = DevNamer(session)
        val controller = Controller()
        // The template type is recorded on devConfig here and again on controllerConfig below.
        controller.devConfig.devCreationTemplateType = devCreationTemplateParams.type

        // Apply not read only items here.
        devCreationTemplateParams.applyTo(controller, session)
        controller.enabled = true
        if (controller.name == null) {
            devNamer.setSimpleName(controller)
        }
        // Unlike for doors, devMod is fixed here and not taken from the params; these assignments
        // come after applyTo and override it.
        controller.devMod = DevMod.IO_CONTROLLER_Z9_LOCK_PLACEHOLDER
        controller.devPlatform = DevPlatform.Z9_LOCK
        controller.controllerConfig.devCreationTemplateType = devCreationTemplateParams.type
        controller.devUse = DevUse.IO_CONTROLLER_SECONDARY
        controller.devSubType = DevSubType.IO_CONTROLLER_INTEGRATION
        controller.devPlatform = DevPlatform.Z9_LOCK
        // Only the child-to-parent link is set; unlike doors, the controller is not added to
        // parentDev.physicalChildren here.
        controller.physicalParent = parentDev

        // Assign to node.
        controller.node = node
        controller.controllerConfig.language = language
        controller.controllerConfig.devInitiatesConnection = false
        controller.account = account

        // If the params set no time zone, the controller's resolved zone, falling back to the JVM
        // default id, is mapped to a controller-preferred id; both branches log which value
        // applied.
        if (controller.timeZone == null) {
            controller.timeZone = SpCoreDriverHelper.mapTimeZoneIdToControllerPreferred(DbFacade
                    .getTimeZone(controller, DateTimeZone.getDefault()
                            .id))
            logger.info(Logging.logPrefix(account) + "timeZone not set in params, for " + DevRef(controller) + ", defaulting to: " + controller.timeZone)
        } else {
            logger.info(Logging.logPrefix(account) + "timeZone set in params, for " + DevRef(controller) + ", to: " + controller.timeZone)
        }

        if (controller.ignoreDaylightSavings == null) {
            controller.ignoreDaylightSavings = false
        }

        UniqueNameHelper.ensureNameUnique_Dev(controller, session)

        devs.add(controller)
        // The result always holds exactly one device, the controller.
        return DevCreationTemplateDataResult(devs)
    }

    companion object {

        private val logger: Logger = LogManager.getLogger(DevCreationTemplateData_Z9_LOCK::class.java)

        /**
         * These are the inclusive bounds of the door address search, giving 65536 candidates.
         */
        private val MIN_DOOR_ADDRESS = 0
        private val MAX_DOOR_ADDRESS = 65535
        private val DEFAULT_STRIKE_TIME = 5000 /* ms */
        private val DEFAULT_HELD_TIME = 60000 /* ms */

        private val GENERATE_ENCRYPTION_KEY_IF_NONE_PROVIDED = false

        /**
         * Three times the strike time, e.g. 5000 gives 15000.
         */
        private fun DEFAULT_EXTENDED_STRIKE_TIME(strikeTime: Int): Int {
            return strikeTime * 3
        }

        /**
         * Three times the held time, e.g. 60000 gives 180000.
         */
        private fun DEFAULT_EXTENDED_HELD_TIME(heldTime: Int): Int {
            return heldTime * 3
        }

        /**
         * Returns false if a Z9 lock door (or a dev whose parent dev mod is one) under [parent]
         * already uses [address].
         */
        fun doorAddressAvailable(parent: Dev, address: Int): Boolean {
            // Only direct children are scanned, once for each candidate address, and children with
            // no devMod are skipped. The address comparison is on strings, so a child stored as
            // "07" does not block address 7.
            for (child in parent.physicalChildren) {
                val childDevMod = child.devMod ?: continue
                if ((childDevMod == DevMod.DOOR_Z9_LOCK || (childDevMod.parentDevMod != null && childDevMod.parentDevMod == DevMod.DOOR_Z9_LOCK))
                        && NullSafe.equals(child.address, "" + address)) {
                    return false
                }
            }
            return true
        }

        /**
         * Generates an AES key of the given size in bits.
         */
        @Throws(NoSuchAlgorithmException::class)
        fun generateKey(bits: Int): SecretKey {
            // The size in bits is passed to KeyGenerator.init; AES accepts 128, 192 or 256, and
            // other sizes raise InvalidParameterException.
            val keyGenerator = KeyGenerator.getInstance("AES")
            keyGenerator.init(bits)
            return keyGenerator.generateKey()
        }
    }

}
