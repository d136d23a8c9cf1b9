/*
 * Converts access-control domain objects into the structures the lock protocol carries, and
 * converts a few lock values back: event codes, door modes, date-times and raw credential bytes.
 * Door settings go through toLockConfig, while holidays, schedules, schedule policies and
 * credentials each fill a LockDbChange structure or a LockCred. The methods share state through
 * maps the caller holds. buildHolTypeUnidToIndex yields the holiday-type bit indexes that holiday
 * and schedule conversion read. toLockScheds fills schedUnidToOid, which toLockSchedPolicies and
 * toLockCred later read, so schedules must be converted first. List builders catch each item's
 * Skip or Unconvertable exception, log it, and continue up to each protocol cap.
 */
package z9.drivers.z9lockio

import java.math.BigInteger
import java.sql.Time
import java.time.LocalDate
import java.time.ZoneId
import java.time.zone.ZoneOffsetTransitionRule
import java.util.Date

import kotlin.experimental.or

import org.apache.logging.log4j.Logger
import org.joda.time.DateTime
import org.joda.time.DateTimeConstants
import org.joda.time.DateTimeZone

import z9.db.DbFacade
import z9.db.commondata.CommonDataFormats
import z9.db.commondata.CommonDoorModes
import z9.db.commondata.CommonHolTypes
import z9.drivers.SchedHardwareSupport
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.access.AccessTransaction
import z9.drivers.access.DoorAccessTransaction
import z9.drivers.access.SchedsOrAlways
import z9.drivers.access.dataformat.BitBuffer
import z9.drivers.access.dataformat.DataFormatter
import z9.drivers.access.dataformat.DataFormatterException
import z9.drivers.access.dataformat.DecodedRead
import z9.drivers.access.dataformat.DecodedReadElement
import z9.drivers.access.dataformat.binary.BinaryFormatter
import z9.drivers.z9lockio.om.Z9LockDoorDevModConfig
import z9.drivers.z9lockio.om.Z9LockEvtDelta
import z9.drivers.z9lockio.om.Z9LockEvtPolicy
import z9.drivers.z9lockio.om.Z9LockFunction
import z9.drivers.z9lockio.protocol.LockAccessModifiers
import z9.drivers.z9lockio.protocol.LockConfig
import z9.drivers.z9lockio.protocol.LockCred
import z9.drivers.z9lockio.protocol.LockCredActions
import z9.drivers.z9lockio.protocol.LockCredTechnology
import z9.drivers.z9lockio.protocol.LockDate
import z9.drivers.z9lockio.protocol.LockDateTime_ToMinute
import z9.drivers.z9lockio.protocol.LockDateTime_ToSecond
import z9.drivers.z9lockio.protocol.LockDbChange_Hol
import z9.drivers.z9lockio.protocol.LockDbChange_Sched
import z9.drivers.z9lockio.protocol.LockDbChange_SchedPolicy
import z9.drivers.z9lockio.protocol.LockDevActionType
import z9.drivers.z9lockio.protocol.LockDstTransition
import z9.drivers.z9lockio.protocol.LockEvtCode
import z9.drivers.z9lockio.protocol.LockEvtContent_UnknownCred
import z9.drivers.z9lockio.protocol.LockEvtDelta
import z9.drivers.z9lockio.protocol.LockEvtPolicy
import z9.drivers.z9lockio.protocol.LockFunction
import z9.drivers.z9lockio.protocol.LockHol
import z9.drivers.z9lockio.protocol.LockMode
import z9.drivers.z9lockio.protocol.LockSched
import z9.drivers.z9lockio.protocol.LockSchedElement
import z9.drivers.z9lockio.protocol.LockSchedElementPolicy
import z9.drivers.z9lockio.protocol.LockSchedPolicy
import z9.drivers.z9lockio.protocol.LockTimeZone
import z9.meta.ObjectModel
import z9.obfuscation.Obfuscate
import z9.om.cred.CardPinTemplate
import z9.om.cred.CommandCredTemplateType
import z9.om.cred.Cred
import z9.om.cred.CredLifecycle
import z9.om.cred.CredTechnology
import z9.om.cred.CredTemplate
import z9.om.cred.dataformat.DataFormatField
import z9.om.cred.dataformat.DataFormatType
import z9.om.cred.dataformat.binary.BinaryElementType
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.dataformat.binary.FieldBinaryElement
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.datalayout.DataLayoutType
import z9.om.cred.datalayout.basic.BasicDataLayout
import z9.om.cred.priv.DoorAccessModifiers
import z9.om.dev.DevMod
import z9.om.dev.DevModConfigType
import z9.om.dev.state.MaskingState
import z9.om.dev.types.Door
import z9.om.dev.types.DoorModeType
import z9.om.evt.EvtCodeAndSubCode
import z9.om.policy.PolicyTemplateType
import z9.om.policy.templated.ScheduledDoorModePolicy
import z9.om.policy.templated.TemplatedPolicy
import z9.om.sched.Hol
import z9.om.sched.HolCal
import z9.om.sched.HolType
import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement
import z9.util.Bytes
import z9.util.Dates
import z9.util.Logging
import z9.util.NullSafe
import z9.util.UnobfuscatedLoggerFactory
import z9.xml.AccountRef
import z9.xml.BinaryFormatRef
import z9.xml.CredRef
import z9.xml.CredTemplateRef
import z9.xml.DataLayoutRef
import z9.xml.HolRef
import z9.xml.HolTypeRef
import z9.xml.SchedRef

/**
 * Methods for converting Domain objects to Z9LockIO (aka Z9Lock) data structures.
 */
@Obfuscate
class Domain2Z9Lock {

    /**
     * Shared by every method here. Debug and trace messages are wrapped in isDebugEnabled or
     * isTraceEnabled checks so that their strings, which format refs and bit dumps, are only built
     * when that level is on.
     */
    private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
        Domain2Z9Lock::class.java,
        "z9.drivers.z9lockio", "Domain2Z9Lock"
    )

    /**
     * toLockHols makes one pass per year offset from 0 through this value inclusive, so a value of
     * 10 gives 11 passes: the current year and the ten after it. A yearly repeating holiday can
     * therefore expand to as many as 11 LockHol entries, subject to the holiday cap.
     */
    val MAX_YEARS_IN_FUTURE_FOR_HOLIDAYS = 10

    /**
     * Read only by getBinaryFormat when a template accepts any data layout and more than one
     * binary BASIC layout qualifies. True picks the first qualifying layout in the order of the
     * given list. False picks none, which then surfaces as the "No DataLayout" exception.
     */
    private val CHOOSE_FIRST_AVAILABLE_DATA_LAYOUT_FOR_ANY_DATA_LAYOUT = true

    /**
     * When false, creds without a credNum (pin only) are skipped.
     */
    var SUPPORT_PIN_ONLY = false
        /**
         * The setter is private, so other classes can only read the flag. toLockCred reads it to
         * decide whether a cred with a PIN but no credNum is skipped.
         */
        private set


    /**
     * Joda's getStandardOffset returns milliseconds, and the lock wants minutes. For example,
     * -18000000 ms / 60000 = -300 minutes.
     */
    private val MILLIS_PER_MINUTE = 60000 // 60*1000
    /**
     * java.time ZoneOffset.totalSeconds is in seconds. For example, -14400 s / 60 = -240 minutes.
     */
    private val SECONDS_PER_MINUTE  = 60

    /**
     * Always yields "0x" followed by exactly two uppercase hex digits, because a UByte widens to
     * 0..255. For example, 10 becomes "0x0A" and 255 becomes "0xFF".
     */
    fun brandOrdinalToBrandStr(brand: UByte): String = "0x%02X".format(brand.toInt())

    /**
     * Decodes the model byte reported by the device. Ordinals 0 to 5 and 128 have their own
     * DevMod. Any other value falls back to DOOR_Z9_LOCK instead of throwing, so an unrecognized
     * model is treated as the base lock.
     */
    fun modelOrdinalToDevMod(model: UByte): DevMod {
        return when (model) {
            0u.toUByte() -> DevMod.DOOR_Z9_LOCK
            1u.toUByte() -> DevMod.DOOR_Z9_LOCK_HAGER
            2u.toUByte() -> DevMod.DOOR_Z9_LOCK_HAGER_EQ34
            3u.toUByte() -> DevMod.DOOR_Z9_LOCK_HAGER_EQ38E
            4u.toUByte() -> DevMod.DOOR_Z9_LOCK_HAGER_EQ38S
            5u.toUByte() -> DevMod.DOOR_Z9_LOCK_HAGER_EQ45
            128u.toUByte() -> DevMod.DOOR_Z9IO_DIRECT
            else -> DevMod.DOOR_Z9_LOCK
        }
    }

    /**
     * Inverse of modelOrdinalToDevMod for the seven listed DevMods. Any other DevMod whose
     * parentDevMod is DOOR_Z9_LOCK encodes as the base ordinal 0, so decoding it again yields
     * DOOR_Z9_LOCK and not the child DevMod. Every other DevMod throws
     * UnconvertableDomainObjectException.
     */
    fun devModToModelOrdinal(devMod: DevMod): UByte {
        return when (devMod) {
            DevMod.DOOR_Z9_LOCK -> {
                0u.toUByte()
            }
            DevMod.DOOR_Z9_LOCK_HAGER -> {
                1u.toUByte()
            }
            DevMod.DOOR_Z9_LOCK_HAGER_EQ34 -> {
                2u.toUByte()
            }
            DevMod.DOOR_Z9_LOCK_HAGER_EQ38E -> {
                3u.toUByte()
            }
            DevMod.DOOR_Z9_LOCK_HAGER_EQ38S -> {
                4u.toUByte()
            }
            DevMod.DOOR_Z9_LOCK_HAGER_EQ45 -> {
                5u.toUByte()
            }
            DevMod.DOOR_Z9IO_DIRECT -> {
                128u.toUByte()
            }
            else -> {
                if (devMod.parentDevMod == DevMod.DOOR_Z9_LOCK) {
                    // The recursion resolves through the DOOR_Z9_LOCK branch to 0 and cannot
                    // recurse again.
                    devModToModelOrdinal(DevMod.DOOR_Z9_LOCK) // Default
                } else {
                    throw UnconvertableDomainObjectException( "devModToModelOrdinal: $devMod")
                }
            }
        }
    }

    /**
     * Places the instant in the given zone and keeps only the calendar date; the time of day is
     * dropped. An instant at 02:00 UTC therefore becomes the previous day's date in a zone five
     * hours behind UTC. This is why toLockCred passes the door's zone here.
     */
    private fun toLockDate_Local(date: Date, timeZone: DateTimeZone): LockDate {
        val localDateTime = DateTime(date, timeZone)
        return LockDate(
            year = localDateTime.year.toUShort(),
            month = localDateTime.monthOfYear.toUByte(),
            day = localDateTime.dayOfMonth.toUByte()
        )
    }

    /**
     * Unlisted values are logged and mapped to NONE rather than throwing. toLockConfig then
     * replaces NONE with LockConfig_DEFAULT_LOCK_FUNCTION, so an unsupported function silently
     * becomes the default.
     */
    fun toLockFunction(value: Z9LockFunction): LockFunction {
        return when (value) {
            Z9LockFunction.NONE -> {
                LockFunction.NONE
            }
            Z9LockFunction.OFFICE -> {
                LockFunction.OFFICE
            }
            Z9LockFunction.APARTMENT -> {
                LockFunction.APARTMENT
            }
            Z9LockFunction.CLASSROOM -> {
                LockFunction.CLASSROOM
            }
            Z9LockFunction.PRIVACY -> {
                LockFunction.PRIVACY
            }
            else -> {
                logger.warn("Unknown/unsupported Z9LockFunction, returning NONE: $value")
                LockFunction.NONE // Default: no exception
            }
        }
    }

    /**
     * Name-for-name mapping from domain event codes to lock event codes. Any domain code without a
     * branch maps to NONE. toLockEvtPolicy turns NONE into an UnconvertableDomainObjectException,
     * so event policies for unsupported codes are dropped from the config.
     */
    fun toLockEvtCode(value: EvtCodeAndSubCode): LockEvtCode {
        return when (value) {
            EvtCodeAndSubCode.LOCK_STARTUP -> LockEvtCode.STARTUP
            EvtCodeAndSubCode.DOOR_ACCESS_GRANTED -> LockEvtCode.DOOR_ACCESS_GRANTED
            EvtCodeAndSubCode.DOOR_ACCESS_DENIED -> LockEvtCode.DOOR_ACCESS_DENIED
            EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_INACTIVE -> LockEvtCode.DOOR_ACCESS_DENIED_INACTIVE
            EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_NOT_EFFECTIVE -> LockEvtCode.DOOR_ACCESS_DENIED_NOT_EFFECTIVE
            EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_EXPIRED -> LockEvtCode.DOOR_ACCESS_DENIED_EXPIRED
            EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_OUTSIDE_SCHED -> LockEvtCode.DOOR_ACCESS_DENIED_OUTSIDE_SCHED
            EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_UNKNOWN_CRED_NUM -> LockEvtCode.DOOR_ACCESS_DENIED_UNKNOWN_CRED_NUM
            EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_UNKNOWN_CRED_UNIQUE_PIN -> LockEvtCode.DOOR_ACCESS_DENIED_UNKNOWN_CRED_UNIQUE_PIN
            EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_DOOR_MODE_STATIC_LOCKED -> LockEvtCode.DOOR_ACCESS_DENIED_DOOR_MODE_STATIC_LOCKED
            EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_DOOR_MODE_DOESNT_ALLOW_CARD -> LockEvtCode.DOOR_ACCESS_DENIED_DOOR_MODE_DOESNT_ALLOW_CARD
            EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_DOOR_MODE_DOESNT_ALLOW_UNIQUE_PIN -> LockEvtCode.DOOR_ACCESS_DENIED_DOOR_MODE_DOESNT_ALLOW_UNIQUE_PIN
            EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_NO_CONFIRMING_PIN_FOR_CRED -> LockEvtCode.DOOR_ACCESS_DENIED_NO_CONFIRMING_PIN_FOR_CRED
            EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_INCORRECT_CONFIRMING_PIN -> LockEvtCode.DOOR_ACCESS_DENIED_INCORRECT_CONFIRMING_PIN
            EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_DOOR_MODE_EMERGENCY_STATIC_LOCKED -> LockEvtCode.DOOR_ACCESS_DENIED_DOOR_MODE_EMERGENCY_STATIC_LOCKED
            EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_DEADBOLT -> LockEvtCode.DOOR_ACCESS_DENIED_DEADBOLT
            EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_NO_PIN_PRESENTED -> LockEvtCode.DOOR_ACCESS_DENIED_NO_PIN_PRESENTED
            EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_INCOMPLETE -> LockEvtCode.DOOR_ACCESS_DENIED_INCOMPLETE
            EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_DOOR_PRIVACY -> LockEvtCode.DOOR_ACCESS_DENIED_DOOR_PRIVACY
            EvtCodeAndSubCode.DOOR_FORCED -> LockEvtCode.DOOR_FORCED
            EvtCodeAndSubCode.DOOR_NOT_FORCED -> LockEvtCode.DOOR_NOT_FORCED
            EvtCodeAndSubCode.DOOR_HELD -> LockEvtCode.DOOR_HELD
            EvtCodeAndSubCode.DOOR_NOT_HELD -> LockEvtCode.DOOR_NOT_HELD
            EvtCodeAndSubCode.DOOR_OPENED -> LockEvtCode.DOOR_OPENED
            EvtCodeAndSubCode.DOOR_CLOSED -> LockEvtCode.DOOR_CLOSED
            EvtCodeAndSubCode.DOOR_LOCKED -> LockEvtCode.DOOR_LOCKED
            EvtCodeAndSubCode.DOOR_UNLOCKED -> LockEvtCode.DOOR_UNLOCKED
            EvtCodeAndSubCode.DOOR_MODE_STATIC_STATE_UNLOCKED -> LockEvtCode.DOOR_MODE_STATIC_STATE_UNLOCKED
            EvtCodeAndSubCode.DOOR_MODE_STATIC_STATE_LOCKED -> LockEvtCode.DOOR_MODE_STATIC_STATE_LOCKED
            EvtCodeAndSubCode.DOOR_MODE_CARD_ONLY -> LockEvtCode.DOOR_MODE_CARD_ONLY
            EvtCodeAndSubCode.DOOR_MODE_CARD_AND_CONFIRMING_PIN -> LockEvtCode.DOOR_MODE_CARD_AND_CONFIRMING_PIN
            EvtCodeAndSubCode.DOOR_MODE_UNIQUE_PIN_ONLY -> LockEvtCode.DOOR_MODE_UNIQUE_PIN_ONLY
            EvtCodeAndSubCode.DOOR_MODE_CARD_ONLY_OR_UNIQUE_PIN -> LockEvtCode.DOOR_MODE_CARD_ONLY_OR_UNIQUE_PIN
            EvtCodeAndSubCode.DOOR_MODE_EMERGENCY_STATIC_STATE_UNLOCKED -> LockEvtCode.DOOR_MODE_EMERGENCY_STATIC_STATE_UNLOCKED
            EvtCodeAndSubCode.DOOR_MODE_EMERGENCY_STATIC_STATE_LOCKED -> LockEvtCode.DOOR_MODE_EMERGENCY_STATIC_STATE_LOCKED
            EvtCodeAndSubCode.DOOR_MODE_FIRST_CRED_UNLOCK_CARD_ONLY -> LockEvtCode.DOOR_MODE_FIRST_CRED_UNLOCK_CARD_ONLY
            EvtCodeAndSubCode.DOOR_MODE_FIRST_CRED_UNLOCK_CARD_AND_CONFIRMING_PIN -> LockEvtCode.DOOR_MODE_FIRST_CRED_UNLOCK_CARD_AND_CONFIRMING_PIN
            EvtCodeAndSubCode.DOOR_MODE_FIRST_CRED_UNLOCK_UNIQUE_PIN_ONLY -> LockEvtCode.DOOR_MODE_FIRST_CRED_UNLOCK_UNIQUE_PIN_ONLY
            EvtCodeAndSubCode.DOOR_MODE_FIRST_CRED_UNLOCK_CARD_ONLY_OR_UNIQUE_PIN -> LockEvtCode.DOOR_MODE_FIRST_CRED_UNLOCK_CARD_ONLY_OR_UNIQUE_PIN
            EvtCodeAndSubCode.EXIT_REQUESTED -> LockEvtCode.EXIT_REQUESTED
            EvtCodeAndSubCode.MOMENTARY_UNLOCK -> LockEvtCode.MOMENTARY_UNLOCK
            EvtCodeAndSubCode.DOOR_FORCED_UNMASKED -> LockEvtCode.DOOR_FORCED_UNMASKED
            EvtCodeAndSubCode.DOOR_FORCED_MASKED -> LockEvtCode.DOOR_FORCED_MASKED
            EvtCodeAndSubCode.DOOR_HELD_UNMASKED -> LockEvtCode.DOOR_HELD_UNMASKED
            EvtCodeAndSubCode.DOOR_HELD_MASKED -> LockEvtCode.DOOR_HELD_MASKED
            EvtCodeAndSubCode.KEY_OVERRIDE -> LockEvtCode.KEY_OVERRIDE
            EvtCodeAndSubCode.DEADBOLT_ACTIVE -> LockEvtCode.DEADBOLT_ACTIVE
            EvtCodeAndSubCode.DEADBOLT_INACTIVE -> LockEvtCode.DEADBOLT_INACTIVE
            EvtCodeAndSubCode.DOOR_HELD_WARNING -> LockEvtCode.DOOR_HELD_WARNING
            EvtCodeAndSubCode.BATTERY_OK -> LockEvtCode.BATTERY_OK
            EvtCodeAndSubCode.BATTERY_LOW -> LockEvtCode.BATTERY_LOW
            EvtCodeAndSubCode.BATTERY_CRITICAL -> LockEvtCode.BATTERY_CRITICAL
            EvtCodeAndSubCode.BATTERY_FAIL -> LockEvtCode.BATTERY_FAIL
            EvtCodeAndSubCode.BATTERY_LEVEL -> LockEvtCode.BATTERY_LEVEL
            EvtCodeAndSubCode.TAMPER_NORMAL -> LockEvtCode.TAMPER_NORMAL
            EvtCodeAndSubCode.TAMPER -> LockEvtCode.TAMPER
            EvtCodeAndSubCode.SCHED_ACTIVE -> LockEvtCode.SCHED_ACTIVE
            EvtCodeAndSubCode.SCHED_INACTIVE -> LockEvtCode.SCHED_INACTIVE
            EvtCodeAndSubCode.DOOR_LOCAL_LOCKED -> LockEvtCode.DOOR_LOCAL_LOCKED
            EvtCodeAndSubCode.DOOR_LOCAL_UNLOCKED -> LockEvtCode.DOOR_LOCAL_UNLOCKED
            EvtCodeAndSubCode.DOOR_LOCAL_ACCESS_CONTROLLED -> LockEvtCode.DOOR_LOCAL_ACCESS_CONTROLLED
            EvtCodeAndSubCode.DOOR_LOCAL_PRIVACY -> LockEvtCode.DOOR_LOCAL_PRIVACY
            EvtCodeAndSubCode.DOOR_LOCAL_ESCAPE_AND_RETURN -> LockEvtCode.DOOR_LOCAL_ESCAPE_AND_RETURN
            EvtCodeAndSubCode.EXIT_REQUEST_DENIED -> LockEvtCode.EXIT_REQUEST_DENIED
            EvtCodeAndSubCode.MOMENTARY_UNLOCK_DENIED -> LockEvtCode.MOMENTARY_UNLOCK_DENIED
            EvtCodeAndSubCode.DOOR_LOCAL_NOT_PRIVACY -> LockEvtCode.DOOR_LOCAL_NOT_PRIVACY
            EvtCodeAndSubCode.IPB_PRESSED -> LockEvtCode.IPB_PRESSED
            else -> LockEvtCode.NONE // Default
        }
    }

    /**
     * Reverse of toLockEvtCode for events the lock reports. NONE returns null so callers can
     * ignore a non-event. Any other LockEvtCode without a branch throws, unlike the forward
     * direction, which falls back to NONE.
     */
    fun fromLockEvtCode(value: LockEvtCode): EvtCodeAndSubCode? {
        return when (value) {
            LockEvtCode.STARTUP -> EvtCodeAndSubCode.LOCK_STARTUP
            LockEvtCode.DOOR_ACCESS_GRANTED -> EvtCodeAndSubCode.DOOR_ACCESS_GRANTED
            LockEvtCode.DOOR_ACCESS_DENIED -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED
            LockEvtCode.DOOR_ACCESS_DENIED_INACTIVE -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_INACTIVE
            LockEvtCode.DOOR_ACCESS_DENIED_NOT_EFFECTIVE -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_NOT_EFFECTIVE
            LockEvtCode.DOOR_ACCESS_DENIED_EXPIRED -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_EXPIRED
            LockEvtCode.DOOR_ACCESS_DENIED_OUTSIDE_SCHED -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_OUTSIDE_SCHED
            LockEvtCode.DOOR_ACCESS_DENIED_UNKNOWN_CRED_NUM -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_UNKNOWN_CRED_NUM
            LockEvtCode.DOOR_ACCESS_DENIED_UNKNOWN_CRED_UNIQUE_PIN -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_UNKNOWN_CRED_UNIQUE_PIN
            LockEvtCode.DOOR_ACCESS_DENIED_DOOR_MODE_STATIC_LOCKED -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_DOOR_MODE_STATIC_LOCKED
            LockEvtCode.DOOR_ACCESS_DENIED_DOOR_MODE_DOESNT_ALLOW_CARD -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_DOOR_MODE_DOESNT_ALLOW_CARD
            LockEvtCode.DOOR_ACCESS_DENIED_DOOR_MODE_DOESNT_ALLOW_UNIQUE_PIN -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_DOOR_MODE_DOESNT_ALLOW_UNIQUE_PIN
            LockEvtCode.DOOR_ACCESS_DENIED_NO_CONFIRMING_PIN_FOR_CRED -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_NO_CONFIRMING_PIN_FOR_CRED
            LockEvtCode.DOOR_ACCESS_DENIED_INCORRECT_CONFIRMING_PIN -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_INCORRECT_CONFIRMING_PIN
            LockEvtCode.DOOR_ACCESS_DENIED_DOOR_MODE_EMERGENCY_STATIC_LOCKED -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_DOOR_MODE_EMERGENCY_STATIC_LOCKED
            LockEvtCode.DOOR_ACCESS_DENIED_DEADBOLT -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_DEADBOLT
            LockEvtCode.DOOR_ACCESS_DENIED_NO_PIN_PRESENTED -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_NO_PIN_PRESENTED
            LockEvtCode.DOOR_ACCESS_DENIED_INCOMPLETE -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_INCOMPLETE
            LockEvtCode.DOOR_ACCESS_DENIED_DOOR_PRIVACY -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_DOOR_PRIVACY
            LockEvtCode.DOOR_FORCED -> EvtCodeAndSubCode.DOOR_FORCED
            LockEvtCode.DOOR_NOT_FORCED -> EvtCodeAndSubCode.DOOR_NOT_FORCED
            LockEvtCode.DOOR_HELD -> EvtCodeAndSubCode.DOOR_HELD
            LockEvtCode.DOOR_NOT_HELD -> EvtCodeAndSubCode.DOOR_NOT_HELD
            LockEvtCode.DOOR_OPENED -> EvtCodeAndSubCode.DOOR_OPENED
            LockEvtCode.DOOR_CLOSED -> EvtCodeAndSubCode.DOOR_CLOSED
            LockEvtCode.DOOR_LOCKED -> EvtCodeAndSubCode.DOOR_LOCKED
            LockEvtCode.DOOR_UNLOCKED -> EvtCodeAndSubCode.DOOR_UNLOCKED
            LockEvtCode.DOOR_MODE_STATIC_STATE_UNLOCKED -> EvtCodeAndSubCode.DOOR_MODE_STATIC_STATE_UNLOCKED
            LockEvtCode.DOOR_MODE_STATIC_STATE_LOCKED -> EvtCodeAndSubCode.DOOR_MODE_STATIC_STATE_LOCKED
            LockEvtCode.DOOR_MODE_CARD_ONLY -> EvtCodeAndSubCode.DOOR_MODE_CARD_ONLY
            LockEvtCode.DOOR_MODE_CARD_AND_CONFIRMING_PIN -> EvtCodeAndSubCode.DOOR_MODE_CARD_AND_CONFIRMING_PIN
            LockEvtCode.DOOR_MODE_UNIQUE_PIN_ONLY -> EvtCodeAndSubCode.DOOR_MODE_UNIQUE_PIN_ONLY
            LockEvtCode.DOOR_MODE_CARD_ONLY_OR_UNIQUE_PIN -> EvtCodeAndSubCode.DOOR_MODE_CARD_ONLY_OR_UNIQUE_PIN
            LockEvtCode.DOOR_MODE_EMERGENCY_STATIC_STATE_UNLOCKED -> EvtCodeAndSubCode.DOOR_MODE_EMERGENCY_STATIC_STATE_UNLOCKED
            LockEvtCode.DOOR_MODE_EMERGENCY_STATIC_STATE_LOCKED -> EvtCodeAndSubCode.DOOR_MODE_EMERGENCY_STATIC_STATE_LOCKED
            LockEvtCode.DOOR_MODE_FIRST_CRED_UNLOCK_CARD_ONLY -> EvtCodeAndSubCode.DOOR_MODE_FIRST_CRED_UNLOCK_CARD_ONLY
            LockEvtCode.DOOR_MODE_FIRST_CRED_UNLOCK_CARD_AND_CONFIRMING_PIN -> EvtCodeAndSubCode.DOOR_MODE_FIRST_CRED_UNLOCK_CARD_AND_CONFIRMING_PIN
            LockEvtCode.DOOR_MODE_FIRST_CRED_UNLOCK_UNIQUE_PIN_ONLY -> EvtCodeAndSubCode.DOOR_MODE_FIRST_CRED_UNLOCK_UNIQUE_PIN_ONLY
            LockEvtCode.DOOR_MODE_FIRST_CRED_UNLOCK_CARD_ONLY_OR_UNIQUE_PIN -> EvtCodeAndSubCode.DOOR_MODE_FIRST_CRED_UNLOCK_CARD_ONLY_OR_UNIQUE_PIN
            LockEvtCode.EXIT_REQUESTED -> EvtCodeAndSubCode.EXIT_REQUESTED
            LockEvtCode.MOMENTARY_UNLOCK -> EvtCodeAndSubCode.MOMENTARY_UNLOCK
            LockEvtCode.DOOR_FORCED_UNMASKED -> EvtCodeAndSubCode.DOOR_FORCED_UNMASKED
            LockEvtCode.DOOR_FORCED_MASKED -> EvtCodeAndSubCode.DOOR_FORCED_MASKED
            LockEvtCode.DOOR_HELD_UNMASKED -> EvtCodeAndSubCode.DOOR_HELD_UNMASKED
            LockEvtCode.DOOR_HELD_MASKED -> EvtCodeAndSubCode.DOOR_HELD_MASKED
            LockEvtCode.KEY_OVERRIDE -> EvtCodeAndSubCode.KEY_OVERRIDE
            LockEvtCode.DEADBOLT_ACTIVE -> EvtCodeAndSubCode.DEADBOLT_ACTIVE
            LockEvtCode.DEADBOLT_INACTIVE -> EvtCodeAndSubCode.DEADBOLT_INACTIVE
            LockEvtCode.DOOR_HELD_WARNING -> EvtCodeAndSubCode.DOOR_HELD_WARNING
            LockEvtCode.BATTERY_OK -> EvtCodeAndSubCode.BATTERY_OK
            LockEvtCode.BATTERY_LOW -> EvtCodeAndSubCode.BATTERY_LOW
            LockEvtCode.BATTERY_CRITICAL -> EvtCodeAndSubCode.BATTERY_CRITICAL
            LockEvtCode.BATTERY_FAIL -> EvtCodeAndSubCode.BATTERY_FAIL
            LockEvtCode.BATTERY_LEVEL -> EvtCodeAndSubCode.BATTERY_LEVEL
            LockEvtCode.TAMPER_NORMAL -> EvtCodeAndSubCode.TAMPER_NORMAL
            LockEvtCode.TAMPER -> EvtCodeAndSubCode.TAMPER
            LockEvtCode.SCHED_ACTIVE -> EvtCodeAndSubCode.SCHED_ACTIVE
            LockEvtCode.SCHED_INACTIVE -> EvtCodeAndSubCode.SCHED_INACTIVE
            LockEvtCode.DOOR_LOCAL_LOCKED -> EvtCodeAndSubCode.DOOR_LOCAL_LOCKED
            LockEvtCode.DOOR_LOCAL_UNLOCKED -> EvtCodeAndSubCode.DOOR_LOCAL_UNLOCKED
            LockEvtCode.DOOR_LOCAL_ACCESS_CONTROLLED -> EvtCodeAndSubCode.DOOR_LOCAL_ACCESS_CONTROLLED
            LockEvtCode.DOOR_LOCAL_PRIVACY -> EvtCodeAndSubCode.DOOR_LOCAL_PRIVACY
            LockEvtCode.DOOR_LOCAL_ESCAPE_AND_RETURN -> EvtCodeAndSubCode.DOOR_LOCAL_ESCAPE_AND_RETURN
            LockEvtCode.EXIT_REQUEST_DENIED -> EvtCodeAndSubCode.EXIT_REQUEST_DENIED
            LockEvtCode.MOMENTARY_UNLOCK_DENIED -> EvtCodeAndSubCode.MOMENTARY_UNLOCK_DENIED
            LockEvtCode.DOOR_LOCAL_NOT_PRIVACY -> EvtCodeAndSubCode.DOOR_LOCAL_NOT_PRIVACY
            LockEvtCode.IPB_PRESSED -> EvtCodeAndSubCode.IPB_PRESSED
            LockEvtCode.NONE -> null // Non-event
            else -> throw UnconvertableDomainObjectException("LockEvtCode.$value")
        }
    }

    private fun toLockEvtDelta(src: Z9LockEvtDelta): LockEvtDelta {

        // The constructor arguments are positional, suppress first and priority second; swapping
        // them would swap the two flags on the device.
        return LockEvtDelta(src.isSuppress, src.isPriority)
    }

    /**
     * Both fields must be present, and the event code must have a lock equivalent. Every failure
     * is an UnconvertableDomainObjectException, which toLockConfig catches for each policy, logs
     * as a warning and skips, so one bad policy does not block the rest.
     */
    fun toLockEvtPolicy(src: Z9LockEvtPolicy): LockEvtPolicy {

        if (src.evtCodeAndSubCode == null) {
            throw UnconvertableDomainObjectException("no evtCodeAndSubCode")
        } else if (src.evtDelta == null) {
            throw UnconvertableDomainObjectException("no evtDelta")
        }

        val lockEvtCode = toLockEvtCode(src.evtCodeAndSubCode)
        if (lockEvtCode == LockEvtCode.NONE) {
            // Don't send a LockEvtPolicy with an invalid LockEvtCode to the device.
            throw UnconvertableDomainObjectException("no corresponding LockEvtCode")
        }

        return LockEvtPolicy(lockEvtCode, toLockEvtDelta(src.evtDelta!!))
    }

    /**
     * Builds the whole door configuration: clamped strike and held times, masking defaults,
     * default lock mode and function, function modifiers, maximum PIN length taken from the given
     * cred templates, time zone, and event policies. Missing or unconvertible optional settings
     * fall back to LockConfig_DEFAULT_* constants or LockConfig's initial values instead of
     * failing.
     */
    fun toLockConfig(door: Door, credTemplates: List<CredTemplate>): LockConfig {

        val dst = LockConfig()

        val doorConfig = door.doorConfig
        val devModConfig = door.devModConfig

        // A missing devModConfig, or one of another DevModConfigType, yields a default-constructed
        // Z9LockDoorDevModConfig. The proxy-safe cast is reached only after the type check, so it
        // is never applied to a foreign config type.
        val config: Z9LockDoorDevModConfig = if ((devModConfig == null) || (devModConfig.type != DevModConfigType.DOOR_Z9_LOCK)) {
            Z9LockDoorDevModConfig() // Defaults
        } else { // We know it's the correct type:
            ObjectModel.proxySafeCast(devModConfig, Z9LockDoorDevModConfig::class.java)
        }

        // The domain stores milliseconds. Each time is rounded up to whole seconds and then
        // clamped to 1..255 to fit a UByte without being zero. For example, 2500 ms becomes 3, 0
        // ms becomes 0 and is clamped to 1, and 300000 ms becomes 300 and is clamped to 255. A
        // null time uses its default constant, which also passes through the clamp.
        dst.strikeTime = constrainToRange(doorConfig.strikeTime?.let { toSecondsRoundUp(it) } ?: LockConfig_DEFAULT_STRIKE_TIME, 1, 255).toUByte()
        dst.extendedStrikeTime = constrainToRange(doorConfig.extendedStrikeTime?.let { toSecondsRoundUp(it) } ?: LockConfig_DEFAULT_EXT_STRIKE_TIME, 1, 255).toUByte()
        dst.heldTime = constrainToRange(doorConfig.heldTime?.let { toSecondsRoundUp(it) } ?: LockConfig_DEFAULT_HELD_TIME, 1, 255).toUByte()
        dst.extendedHeldTime = constrainToRange(doorConfig.extendedHeldTime?.let { toSecondsRoundUp(it) } ?: LockConfig_DEFAULT_EXT_HELD_TIME, 1, 255).toUByte()

        // Only the MASKED state gives true; a null state or any other state gives false.
        dst.defaultDoorForcedMasking = (doorConfig.defaultDoorForcedMaskingState == MaskingState.MASKED)
        dst.defaultDoorHeldMasking = (doorConfig.defaultDoorHeldMaskingState == MaskingState.MASKED)

        if (doorConfig.defaultDoorMode == null) {
            dst.defaultLockMode = LockConfig_DEFAULT_LOCK_MODE
        } else {
            // The non-null assertion means a default door mode that yields no DoorModeType throws
            // out of toLockConfig. That exception is not one of the domain exceptions the list
            // builders catch.
            val defaultDoorModeType = CommonDoorModes.doorModeToDoorModeType(doorConfig.defaultDoorMode)!!
            val defaultLockMode = toLockMode(defaultDoorModeType)
            // A DoorModeType without a LockMode maps to NONE, which is replaced by the default
            // mode, so the device never receives NONE as its default.
            dst.defaultLockMode = if (defaultLockMode == LockMode.NONE) LockConfig_DEFAULT_LOCK_MODE else defaultLockMode
        }

        // Handled like the default mode: a null function or one with no lock equivalent both
        // resolve to LockConfig_DEFAULT_LOCK_FUNCTION.
        dst.function = if (config.function == null) {
            LockConfig_DEFAULT_LOCK_FUNCTION
        } else {
            val function = toLockFunction(config.function!!)
            if (function == LockFunction.NONE) LockConfig_DEFAULT_LOCK_FUNCTION else function
        }

        // Each modifier is written only when set, so unset modifiers keep LockConfig's initial
        // values. toUByte and toUShort keep only the low 8 or 16 bits. For example, an
        // ipbUnlockDuration of 300 becomes 44, which is 300 - 256.
        if (config.functionModifiers != null) {
            if (config.functionModifiers!!.ipbUnlockDuration != null)
                dst.functionModifiers.ipbUnlockDuration = config.functionModifiers!!.ipbUnlockDuration!!.toUByte()

            if (config.functionModifiers!!.escapeAndReturnDuration != null)
                dst.functionModifiers.escapeAndReturnDuration = config.functionModifiers!!.escapeAndReturnDuration!!.toUShort()
        }

        // The minimum and maximum are computed across all the given cred templates. Only a maximum
        // in 0..7 is sent. A negative maximum or one of 8 or more leaves maxPinLength at
        // LockConfig's initial value.
        val minMaxPinLength = DoorAccessTransaction.determineMinMaxPinLength(credTemplates)
        if ( (minMaxPinLength.maxPinLength >= 0) && (minMaxPinLength.maxPinLength < 8) )
            dst.maxPinLength = minMaxPinLength.maxPinLength.toUByte()

        //
        // Time zone:
        //
        var timeZone = getTimeZone(door)
        // getTimeZone returns null when the door has no zone configured. Joda's default zone then
        // applies, which is the JVM default unless it has been set elsewhere.
        if (timeZone == null) {
            timeZone = DateTimeZone.getDefault().id
        }

        val dateTimeZone = DateTimeZone.forID(timeZone)
        // A null ignoreDaylightSavings counts as false, so daylight saving stays on for zones that
        // have it.
        dst.timeZone = toLockTimeZone(dateTimeZone, (door.ignoreDaylightSavings ?: false))

        // This technology is enabled for every door regardless of the cred templates passed in.
        dst.credTechnologies.enable_BLE_Z9_LOCK = true

        dst.numEvtPolicy = 0u
        // The array is sized to the number of domain policies and filled with blank entries.
        // numEvtPolicy counts only the ones converted, so trailing slots can stay blank when
        // policies fail or the cap is hit. Readers must use numEvtPolicy rather than the array
        // size.
        dst.evtPolicies = Array(config.evtPolicies.size) { LockEvtPolicy() }
        for (policy in config.evtPolicies) {
            // The check runs before the conversion and uses (count + 1) >= cap, so at most
            // LockConfig_MAX_EVT_POLICY - 1 entries are stored. With a cap of 4, entries go into
            // slots 0, 1 and 2, and at count 3 every remaining policy is skipped. continue rather
            // than break means each remaining policy logs its own warning.
            if ((dst.numEvtPolicy + 1u) >= LockConfig_MAX_EVT_POLICY.toUInt()) {
                logger.warn("${Logging.logPrefix(door)}toLockConfig: Unable to add all Z9LockEvtPolicy, reached LockConfig_MAX_EVT_POLICY=255")
                continue
            }
            try {
                val lockEvtPolicy = toLockEvtPolicy(policy)
                // The post-increment writes into the current slot and then advances the count,
                // keeping numEvtPolicy equal to the number of filled slots.
                dst.evtPolicies[dst.numEvtPolicy++.toInt()] = lockEvtPolicy
            } catch (e: SkipDomainObjectException) { // No logging
            } catch (ex: UnconvertableDomainObjectException) {
                logger.warn("${Logging.logPrefix(door)}toLockConfig: $ex")
            }
        }

        return dst
    }

    /**
     * A missing start or stop means the whole day, 00:00:00 to 23:59:59. Only hours and minutes
     * are sent, so the default stop becomes 23:59. The date is shifted by plusYears for repeating
     * holidays, and holTypes becomes an 8-bit mask of the holiday types the holiday applies to.
     */
    private fun toLockHol(src: Hol, holTypeUnidToIndex: Map<Int, UByte>, plusYears: Int): LockHol {

        val start: Time = src.start ?: Dates.buildSqlTime( 0, 0, 0)
        val stop: Time = src.stop ?: Dates.buildSqlTime( 23, 59, 59)

        val startHour = Dates.extractHours(start)
        val startMinute = Dates.extractMinutes(start)
        val stopHour = Dates.extractHours(stop)
        val stopMinute = Dates.extractMinutes(stop)

        // The comparison uses hours and minutes only, so 10:00:00 to 10:00:30 counts as equal and
        // throws, the same as a reversed range. toLockHols catches both cases, logs them and drops
        // that holiday.
        if ( (startHour > stopHour) || ((startHour == stopHour) && (startMinute > stopMinute)) )
            throw UnconvertableDomainObjectException( "start after stop")
        else if ( (startHour == stopHour) && (startMinute == stopMinute) )
            throw UnconvertableDomainObjectException( "start equals stop")

        val year: Int
        val month: Int
        val day: Int
        // Built in Joda's default zone. Only the year is shifted: a holiday stored for year Y with
        // plusYears 5 is sent for year Y + 5 with the same month and day.
        val holDate = DateTime(src.date)
        year = holDate.year + plusYears
        month = holDate.monthOfYear
        day = holDate.dayOfMonth

        val dst = LockHol()
        dst.start = LockDateTime_ToMinute(year.toUShort(), month.toUByte(), day.toUByte(), startHour.toUByte(), startMinute.toUByte())
        dst.stop = LockDateTime_ToMinute(year.toUShort(), month.toUByte(), day.toUByte(), stopHour.toUByte(), stopMinute.toUByte())
        if (src.isAllHolTypes) {
            // All eight bits set, meaning the holiday applies to every holiday type.
            dst.holTypes = 0xFFu
        } else {
            dst.holTypes = 0u
            for (holType in src.holTypes) {
                val holTypeUnid = holType.unid
                val holTypeIndex: UByte? = holTypeUnidToIndex[holTypeUnid]
                // Types absent from the map, or with an index of 8 or more, add no bit because the
                // mask is 8 bits wide. An index of 3 sets bit 0x08.
                if ( (holTypeIndex != null) && (holTypeIndex < 8u) ) {
                    dst.holTypes = dst.holTypes or (1.shl(holTypeIndex.toInt())).toUByte()
                }
            }
        }

        return dst
    }

    /**
     * Writes into the given lockDbChange in place. numHol is reset first, so an empty calendar
     * returns with a zero count and leaves the hol array untouched. Otherwise, repeating holidays
     * are expanded into a concrete LockHol for each year they fall in, from this year through
     * MAX_YEARS_IN_FUTURE_FOR_HOLIDAYS years ahead. Holidays more than a day in the past are
     * dropped, and the result is capped.
     */
    fun toLockHols(holCal: HolCal, holTypeUnidToIndex: Map<Int, UByte>, lockDbChange: LockDbChange_Hol) {
        lockDbChange.numHol = 0u
        if (holCal.elements.isEmpty()) {
            return  // Shortcut - No Hols
        }

        val hols = DbFacade.getSortedElements_IgnoreYear(holCal)

        // Captured once so that every year pass and every past-date check compares against the
        // same instant.
        val now = DateTime()
        // 24 * 60 * 60 * 1000 = 86,400,000 ms. A holiday's DateTime may be up to this long before
        // now and still be sent. If that DateTime is the start of its day, a holiday today is kept
        // all day. At 15:00, yesterday's holiday started 39 hours ago and is dropped.
        val ms24Hours = 24*60*60*1000
        val thisYear = now.year

        val dstLockHols = ArrayList<LockHol>()
        // Years from this year up to MAX_YEARS_IN_FUTURE_FOR_HOLIDAYS ahead, inclusive:
        var plusYears = 0
        // Runs the body once for each outer plusYears value from 0 through
        // MAX_YEARS_IN_FUTURE_FOR_HOLIDAYS. The while condition compares first and then
        // increments. Each pass rescans the full sorted list, so entries come out grouped by year
        // in ascending order.
        if ((plusYears <= MAX_YEARS_IN_FUTURE_FOR_HOLIDAYS)) do {
            val year = thisYear + plusYears
            //
            // Append 'year's hols:
            //
            for (hol in hols) {
                val holDate = hol.date
                if (holDate == null)
                    continue
                val holYear = Dates.extractYear(holDate)
                // A holiday dated after the pass year cannot apply to it, even if it repeats.
                if (holYear > year) { // Future Hols:
                    continue
                }

                //
                // Construct target LockHol:
                var plusYears = 0
                // The inner plusYears is the year shift passed to toLockHol. For a repeating
                // holiday dated in year H with numYearsRepeat N, pass years H through H + N are
                // kept and later ones skipped; with N = 2, H + 3 is skipped. A null N repeats
                // every year, and the shift is the pass year minus H.
                if (hol.isRepeat) {
                    val numYearsRepeat = hol.numYearsRepeat
                    if (numYearsRepeat != null) {
                        if (year > (holYear + numYearsRepeat)) { // Repeated a fixed number of years:
                            continue
                        }
                    }
                    plusYears = year - holYear // Repeated every year:
                } else {
                    // A non-repeating holiday is emitted only in the pass for its own year, with a
                    // shift of 0.
                    if (holYear != year) { // No repeat:
                        continue
                    }
                }

                // The shifted DateTime is what the past-date check uses, so an old repeating
                // holiday is judged by this year's occurrence, not its stored date.
                val holDateTime = Dates.sqlDateToDateTime(holDate)
                    .plusYears(plusYears)
                if (holDateTime.millis < now.millis - ms24Hours) {
                    continue // Drop Hols in the past
                }

                //
                // Add Hol:
                //
                if ((dstLockHols.size + 1) >= LockDbChange_MAX_HOL) {
                    // Reached when (size + 1) >= LockDbChange_MAX_HOL, so the list holds at most
                    // LockDbChange_MAX_HOL - 1 entries. continue rather than break means every
                    // remaining candidate logs this warning.
                    logger.warn("${Logging.logPrefix(holCal)}toLockHols: Unable to add all Hol, reached LockDbChange_MAX_HOL=32")
                    continue
                }
                try {
                    // Conversion failures are caught for each holiday and year, so one bad time
                    // range drops only that holiday's entries. Skip exceptions are logged at debug
                    // and unconvertible ones at warn.
                    dstLockHols.add(toLockHol(hol, holTypeUnidToIndex, plusYears))
                } catch (e: SkipDomainObjectException) {
                    if (logger.isDebugEnabled) {
                        logger.debug("${Logging.logPrefix(holCal)}toLockHols: ${HolRef(hol)}: $e")
                    }
                } catch (e: UnconvertableDomainObjectException) {
                    logger.warn("${Logging.logPrefix(holCal)}toLockHols: ${HolRef(hol)}: $e")
                }
            }
        } while (plusYears++ != MAX_YEARS_IN_FUTURE_FOR_HOLIDAYS)

        lockDbChange.hol = dstLockHols.toTypedArray()

        // The count is taken from the same list as the array, so numHol always matches hol.size
        // here; toUByte keeps the low 8 bits.
        lockDbChange.numHol = dstLockHols.size.toUByte()
    }

    /**
     * Maps a holiday type to a bit index in 0..7 by comparing its tag with
     * CommonHolTypes.TYPE(i).tag for each i and returning the first match. A blank tag or one
     * matching none of the eight returns null with a warning, and that type then contributes no
     * bit in toLockHol or toLockSchedElement.
     */
    fun getHolTypeIndex(holType: HolType): Int? {
        if (NullSafe.isNullOrBlank(holType.tag)) {
            logger.warn("${Logging.logPrefix(holType)}getHolTypeIndex: HolType has no tag: ${HolTypeRef(holType)}")
            return null
        }
        for (i in 0..7) {
            if (holType.tag == CommonHolTypes.TYPE(i).tag) {
                return i
            }
        }
        logger.warn("${Logging.logPrefix(holType)}getHolTypeIndex: HolType has unknown tag: ${HolTypeRef(holType)}")
        return null
    }

    // Builds a [Map] from the [HolType] unids to their lock hol type indexes.
    fun buildHolTypeUnidToIndex(holTypes: Collection<HolType>): Map<Int,UByte> {
        // Only types that resolve to an index get an entry. Two HolTypes with the same tag map to
        // the same bit. The keys are unids because holidays and schedule elements refer to their
        // types by unid.
        val result = HashMap<Int,UByte>()
        for (holType in holTypes) {
            val holTypeIndex = getHolTypeIndex(holType)
            if (holTypeIndex != null) {
                result[holType.unid] = holTypeIndex.toUByte()
            }
        }
        return result
    }

    /**
     * The when covers every SchedDay with no else branch. A new SchedDay value therefore fails to
     * compile here until it is mapped. The returned value is used as a bit position in the
     * days-of-week mask.
     */
    private fun toLockDayOfWeek(t: SchedDay): Int {
        return when (t) {
            SchedDay.MON -> LockDayOfWeek_MONDAY
            SchedDay.TUES -> LockDayOfWeek_TUESDAY
            SchedDay.WED -> LockDayOfWeek_WEDNESDAY
            SchedDay.THUR -> LockDayOfWeek_THURSDAY
            SchedDay.FRI -> LockDayOfWeek_FRIDAY
            SchedDay.SAT -> LockDayOfWeek_SATURDAY
            SchedDay.SUN -> LockDayOfWeek_SUNDAY
        }
    }

    /**
     * Converts one weekly schedule element: start and stop times, plusDays, a days-of-week bit
     * mask and a holiday-type bit mask. Custom cycles and missing times throw
     * UnconvertableDomainObjectException. toLockSched and toLockSchedPolicy both catch it and skip
     * the element, so both methods drop the same elements.
     */
    private fun toLockSchedElement(src: SchedElement, holTypeUnidToIndex: Map<Int, UByte>): LockSchedElement {

        val dst = LockSchedElement()

        if (src.customCycle?.enabled == true) {
            throw UnconvertableDomainObjectException( "Custom cycle")
        }

        val start = src.start ?: throw UnconvertableDomainObjectException( "Missing: start")
        val stop = src.stop ?: throw UnconvertableDomainObjectException( "Missing: stop")

        // Only hours and minutes are passed; seconds are dropped. Start is built with false and
        // stop with true as the third argument.
        dst.start.build(
            Dates.extractHours(start),
            Dates.extractMinutes(start),
            false
        )
        dst.stop.build(
            Dates.extractHours(stop),
            Dates.extractMinutes(stop),
            true
        )

        // toUByte keeps the low 8 bits of plusDays.
        dst.plusDays = src.plusDays.toUByte()

        dst.daysOfWeek = 0.toByte()
        for (day in src.schedDays) {
            try {
                val dayOfWeek = toLockDayOfWeek(day)
                // A day whose constant is k sets bit k, the value 1 shl k. The Byte or comes from
                // kotlin.experimental, which is why that import is present.
                dst.daysOfWeek = dst.daysOfWeek or (1.shl(dayOfWeek)).toByte()
            } catch (e: UnconvertableDomainObjectException) {
                logger.warn("toLockSchedElement: $e")
            }
        }

        // Same holiday-type mask as in toLockHol: unknown types, or types with an index of 8 or
        // more, contribute no bit.
        dst.holTypes = 0u
        for (holType in src.holTypes) {
            val holTypeUnid = holType.unid
            val holTypeIndex: UByte? = holTypeUnidToIndex[holTypeUnid]
            if ( (holTypeIndex != null) && (holTypeIndex < 8u) ) {
                dst.holTypes = dst.holTypes or (1.shl(holTypeIndex.toInt())).toUByte()
            }
        }

        return dst
    }

    /**
     * Requires a basic weekly schedule, checked through SchedHardwareSupport before anything is
     * built. The schedule's unid is copied, and its sorted elements are converted in order.
     * Failing elements are skipped without using a slot, and conversion stops at
     * LockSched_MAX_ELEMENTS.
     */
    fun toLockSched(src: Sched, holTypeUnidToIndex: Map<Int, UByte>): LockSched {
        SchedHardwareSupport.requireBasicWeeklySched(src)

        val dst = LockSched()

        dst.unid = src.unid.toUInt()

        val dstElements = ArrayList<LockSchedElement>()
        val sortedElements = DbFacade.getSortedElements(src)
        for (i in sortedElements.indices) {
            // Checked before each conversion with >=, so up to LockSched_MAX_ELEMENTS elements are
            // kept. break stops at the first element past the cap, with a single warning.
            if (dstElements.size >= LockSched_MAX_ELEMENTS) {
                logger.warn("${Logging.logPrefix(src)}toLockSched: Unable to add all SchedElement, reached LockSched_MAX_ELEMENTS=8")
                break
            }

            val e = sortedElements[i]
            try {
                dstElements.add(toLockSchedElement(e, holTypeUnidToIndex))
            } catch (ex: SkipDomainObjectException) {
                if (logger.isDebugEnabled) {
                    logger.debug("${Logging.logPrefix(src)}toLockSched: ${SchedRef(src)} element $i: $ex")
                }
            } catch (ex: UnconvertableDomainObjectException) {
                logger.warn("${Logging.logPrefix(src)}toLockSched: ${SchedRef(src)} element $i: $ex")
            }
        }
        // The array is sized exactly to the converted elements. numElements is written as a Byte.
        dst.elements = Array(dstElements.size) { LockSchedElement() }
        dstElements.toArray(dst.elements)
        dst.numElements = dstElements.size.toByte()

        return dst
    }

    /**
     * Converts each schedule and assigns lock oids in ascending order, starting at
     * LockSched_FIRST_DEFINABLE_OID, only to schedules that converted, so oids stay dense. If the
     * first oid is F and schedules A, B and C arrive with B failing, A gets F and C gets F + 1.
     * schedUnidToOid is filled here for toLockSchedPolicies and toLockCred.
     */
    fun toLockScheds(scheds: List<Sched>, holTypeUnidToIndex: Map<Int, UByte>, schedUnidToOid: MutableMap<Int, UByte>, lockDbChange: LockDbChange_Sched) {

        //
        // LockDbChange - Scheds:
        //

        // oid=1 is reserved
        var lockSchedOid: UByte = LockSched_FIRST_DEFINABLE_OID.toUByte()

        val dstLockScheds = ArrayList<LockSched>()

        for (i in scheds.indices) {
            val sched = scheds[i]

            // Allows up to LockDbChange_MAX_SCHED schedules. break means later schedules get no
            // oid, so creds and policies that refer to them later log unmapped unids.
            if ((dstLockScheds.size + 1) > LockDbChange_MAX_SCHED) {
                logger.warn("toLockScheds: Unable to add all Sched, reached LockDbChange_MAX_SCHED=15")
                break
            }

            try {
                dstLockScheds.add(toLockSched(sched, holTypeUnidToIndex))
            } catch (ex: SkipDomainObjectException) {
                if (logger.isDebugEnabled) {
                    logger.debug("toLockScheds: ${SchedRef(sched)}: $ex")
                }
                // continue skips the oid assignment, so a failed schedule takes no oid and the
                // next successful one gets the value this one would have had.
                continue
            } catch (ex: UnconvertableDomainObjectException) {
                logger.warn("toLockScheds: ${SchedRef(sched)}: $ex")
                continue
            }

            // All the door Scheds are converted sequentially starting from 2 (see above):
            schedUnidToOid[sched.unid] = lockSchedOid++
        }

        // Array index i holds the schedule with oid LockSched_FIRST_DEFINABLE_OID + i, because
        // schedules are appended and numbered in the same order.
        lockDbChange.sched = dstLockScheds.toTypedArray()

        lockDbChange.numSched = dstLockScheds.size.toUByte()
    }

    /**
     * Name-for-name mapping. Unlisted door mode types give NONE. Callers treat NONE as a failure
     * (toLockSchedPolicy) or replace it with the default (toLockConfig).
     */
    private fun toLockMode(t: DoorModeType): LockMode {
        return when (t) {
            DoorModeType.STATIC_STATE_UNLOCKED -> {
                LockMode.STATIC_STATE_UNLOCKED
            }

            DoorModeType.STATIC_STATE_LOCKED -> {
                LockMode.STATIC_STATE_LOCKED
            }

            DoorModeType.CARD_ONLY -> {
                LockMode.CARD_ONLY
            }

            DoorModeType.CARD_AND_CONFIRMING_PIN -> {
                LockMode.CARD_AND_CONFIRMING_PIN
            }

            DoorModeType.UNIQUE_PIN_ONLY -> {
                LockMode.UNIQUE_PIN_ONLY
            }

            DoorModeType.CARD_ONLY_OR_UNIQUE_PIN -> {
                LockMode.CARD_ONLY_OR_UNIQUE_PIN
            }

            DoorModeType.EMERGENCY_STATIC_STATE_UNLOCKED -> {
                LockMode.EMERGENCY_STATIC_STATE_UNLOCKED
            }

            DoorModeType.EMERGENCY_STATIC_STATE_LOCKED -> {
                LockMode.EMERGENCY_STATIC_STATE_LOCKED
            }

            DoorModeType.FIRST_CRED_UNLOCK_CARD_ONLY -> {
                LockMode.FIRST_CRED_UNLOCK_CARD_ONLY
            }

            DoorModeType.FIRST_CRED_UNLOCK_CARD_AND_CONFIRMING_PIN -> {
                LockMode.FIRST_CRED_UNLOCK_CARD_AND_CONFIRMING_PIN
            }

            DoorModeType.FIRST_CRED_UNLOCK_UNIQUE_PIN_ONLY -> {
                LockMode.FIRST_CRED_UNLOCK_UNIQUE_PIN_ONLY
            }

            DoorModeType.FIRST_CRED_UNLOCK_CARD_ONLY_OR_UNIQUE_PIN -> {
                LockMode.FIRST_CRED_UNLOCK_CARD_ONLY_OR_UNIQUE_PIN
            }

            else -> {
                LockMode.NONE // Default
            }
        }
    }

    /**
     * Reverse of toLockMode for modes the lock reports. NONE returns null, and any LockMode
     * without a branch throws UnconvertableDomainObjectException.
     */
    fun fromLockMode(value: LockMode): DoorModeType? {
        return when (value) {
            LockMode.STATIC_STATE_UNLOCKED -> DoorModeType.STATIC_STATE_UNLOCKED
            LockMode.STATIC_STATE_LOCKED -> DoorModeType.STATIC_STATE_LOCKED
            LockMode.CARD_ONLY -> DoorModeType.CARD_ONLY
            LockMode.CARD_AND_CONFIRMING_PIN -> DoorModeType.CARD_AND_CONFIRMING_PIN
            LockMode.UNIQUE_PIN_ONLY -> DoorModeType.UNIQUE_PIN_ONLY
            LockMode.CARD_ONLY_OR_UNIQUE_PIN -> DoorModeType.CARD_ONLY_OR_UNIQUE_PIN
            LockMode.EMERGENCY_STATIC_STATE_UNLOCKED -> DoorModeType.EMERGENCY_STATIC_STATE_UNLOCKED
            LockMode.EMERGENCY_STATIC_STATE_LOCKED -> DoorModeType.EMERGENCY_STATIC_STATE_LOCKED
            LockMode.FIRST_CRED_UNLOCK_CARD_ONLY -> DoorModeType.FIRST_CRED_UNLOCK_CARD_ONLY
            LockMode.FIRST_CRED_UNLOCK_CARD_AND_CONFIRMING_PIN -> DoorModeType.FIRST_CRED_UNLOCK_CARD_AND_CONFIRMING_PIN
            LockMode.FIRST_CRED_UNLOCK_UNIQUE_PIN_ONLY -> DoorModeType.FIRST_CRED_UNLOCK_UNIQUE_PIN_ONLY
            LockMode.FIRST_CRED_UNLOCK_CARD_ONLY_OR_UNIQUE_PIN -> DoorModeType.FIRST_CRED_UNLOCK_CARD_ONLY_OR_UNIQUE_PIN
            LockMode.NONE -> null
            else -> throw UnconvertableDomainObjectException("LockMode.$value")
        }
    }

    /**
     * Maps a door mode to the device action that sets the same lock mode. Door mode types without
     * an action give LockDevActionType.NONE rather than throwing.
     */
    fun toLockActionType(t: DoorModeType): LockDevActionType {
        return when (t) {
            DoorModeType.STATIC_STATE_UNLOCKED -> {
                LockDevActionType.SET_LOCK_MODE_STATIC_STATE_UNLOCKED
            }

            DoorModeType.STATIC_STATE_LOCKED -> {
                LockDevActionType.SET_LOCK_MODE_STATIC_STATE_LOCKED
            }

            DoorModeType.CARD_ONLY -> {
                LockDevActionType.SET_LOCK_MODE_CARD_ONLY
            }

            DoorModeType.CARD_AND_CONFIRMING_PIN -> {
                LockDevActionType.SET_LOCK_MODE_CARD_AND_CONFIRMING_PIN
            }

            DoorModeType.UNIQUE_PIN_ONLY -> {
                LockDevActionType.SET_LOCK_MODE_UNIQUE_PIN_ONLY
            }

            DoorModeType.CARD_ONLY_OR_UNIQUE_PIN -> {
                LockDevActionType.SET_LOCK_MODE_CARD_ONLY_OR_UNIQUE_PIN
            }

            DoorModeType.EMERGENCY_STATIC_STATE_UNLOCKED -> {
                LockDevActionType.SET_LOCK_MODE_EMERGENCY_STATIC_STATE_UNLOCKED
            }

            DoorModeType.EMERGENCY_STATIC_STATE_LOCKED -> {
                LockDevActionType.SET_LOCK_MODE_EMERGENCY_STATIC_STATE_LOCKED
            }

            DoorModeType.FIRST_CRED_UNLOCK_CARD_ONLY -> {
                LockDevActionType.SET_LOCK_MODE_FIRST_CRED_UNLOCK_CARD_ONLY
            }

            DoorModeType.FIRST_CRED_UNLOCK_CARD_AND_CONFIRMING_PIN -> {
                LockDevActionType.SET_LOCK_MODE_FIRST_CRED_UNLOCK_CARD_AND_CONFIRMING_PIN
            }

            DoorModeType.FIRST_CRED_UNLOCK_UNIQUE_PIN_ONLY -> {
                LockDevActionType.SET_LOCK_MODE_FIRST_CRED_UNLOCK_UNIQUE_PIN_ONLY
            }

            DoorModeType.FIRST_CRED_UNLOCK_CARD_ONLY_OR_UNIQUE_PIN -> {
                LockDevActionType.SET_LOCK_MODE_FIRST_CRED_UNLOCK_CARD_ONLY_OR_UNIQUE_PIN
            }

            else -> {
                LockDevActionType.NONE // Default
            }
        }
    }

    /**
     * Builds the lock-side policy for one scheduled door-mode policy. The schedule must be basic
     * weekly, the policy type must be SCHEDULED_DOOR_MODE, and the schedule must already have an
     * oid from toLockScheds. A multi-level schedule gets one LockMode for each valid element from
     * its level mapping. A single-level schedule gets the policy's own door mode in every slot.
     */
    private fun toLockSchedPolicy(src: TemplatedPolicy, sched: Sched, schedUnidToOid: Map<Int, UByte>): LockSchedPolicy {

        SchedHardwareSupport.requireBasicWeeklySched(sched)

        // All LockSched_MAX_ELEMENTS slots are allocated up front, and numElements records how
        // many carry meaning.
        val dst = LockSchedPolicy(elements = Array(LockSched_MAX_ELEMENTS) { LockSchedElementPolicy() })

        if (src.type != PolicyTemplateType.SCHEDULED_DOOR_MODE) {
            throw UnconvertableDomainObjectException("Missing or unsupported PolicyTemplateType")
        }
        val ext = ObjectModel.proxySafeCast(src, ScheduledDoorModePolicy::class.java)

        val schedOid = schedUnidToOid[sched.unid]
        if (schedOid == null) {
            // A missing oid means toLockScheds did not convert this schedule, whether because it
            // failed, hit its cap or was not passed in. The policy cannot refer to it on the
            // device.
            throw UnconvertableDomainObjectException("Unable to convert Sched unid to oid")
        }
        dst.schedOid = schedOid

        val holTypeUnidToIndex_Dummy = HashMap<Int,UByte>() // Passed to toLockSchedElement() but not used.

        // Multi-level Sched:
        if (sched.multiLevel == true) {

            var dstIndex = 0
            val sortedElements = DbFacade.getSortedElements(sched)
            for (i in sortedElements.indices) {
                val e = sortedElements[i]
                try {
                    // The element is converted only to see whether it throws; the result is
                    // discarded. Elements skipped here are the same ones toLockSched skipped, so
                    // slot k of this policy lines up with element k of the sent schedule.
                    toLockSchedElement(e, holTypeUnidToIndex_Dummy) // Check out the Sched element - if invalid, it'll be skipped.
                } catch (ex: SkipDomainObjectException) {
                    if (logger.isDebugEnabled) {
                        logger.debug("${Logging.logPrefix(sched)}toLockSchedPolicy: ${SchedRef(sched)} element $i: $ex")
                    }
                    continue
                } catch (ex: UnconvertableDomainObjectException) {
                    logger.warn("${Logging.logPrefix(sched)}toLockSchedPolicy: ${SchedRef(sched)} element $i: $ex")
                    continue
                }

                // Uses (index + 1) >= cap, so at most LockSched_MAX_ELEMENTS - 1 slots are filled
                // before the method returns early with what it has.
                if ((dstIndex+1) >= LockSched_MAX_ELEMENTS) {
                    logger.warn("${Logging.logPrefix(sched)}toLockSchedPolicy: Unable to add all SchedElement, reached LockSched_MAX_ELEMENTS=8")
                    return dst
                }
                // The slot is claimed and counted before the level lookup. An element whose level
                // or mode fails still occupies its slot with the slot's initial mode, which keeps
                // later elements aligned with the schedule.
                val lockSchedElementPolicy = dst.elements[dstIndex++]
                dst.numElements = dstIndex.toByte()

                try {
                    // A SchedElement is expected to have a level:
                    val level = e.level

                    if (level != null) {
                        // levelMappings is keyed by the element's level. A level absent from the
                        // map throws, and the catch below logs it without freeing the slot.
                        val schedLevel = sched.levelMappings[level] ?: throw UnconvertableDomainObjectException( "No SchedLevel for level: $level")

                        if (schedLevel.doorModeType != null) {
                            lockSchedElementPolicy.assertion.mode = toLockMode(schedLevel.doorModeType!!)
                            if (lockSchedElementPolicy.assertion.mode == LockMode.NONE) {
                                throw UnconvertableDomainObjectException("Unable to convert DoorModeType to LockMode:${schedLevel.doorModeType}")
                            }
                        } else {
                            throw UnconvertableDomainObjectException( "No DoorModeType for level: $level")
                        }
                    } else {
                        throw UnconvertableDomainObjectException( "No level")
                    }
                } catch (ex: SkipDomainObjectException) {
                    if (logger.isDebugEnabled) {
                        logger.debug("${Logging.logPrefix(sched)}toLockSchedPolicy: $ex")
                    }
                } catch (ex: UnconvertableDomainObjectException) {
                    logger.warn("${Logging.logPrefix(sched)}toLockSchedPolicy: $ex")
                }
            }
        }
        // Single-level Sched:
        else {
            // Single-level schedules take their mode from the policy, not from the schedule, and a
            // missing or unmappable mode rejects the whole policy.
            val doorModeType = ext.doorModeType ?: throw UnconvertableDomainObjectException("Missing DoorModeType")
            val lockMode = toLockMode(doorModeType)
            if (lockMode == LockMode.NONE) {
                throw UnconvertableDomainObjectException("Unable to convert DoorModeType to LockMode: $doorModeType")
            }
            // Every slot gets the same mode, so whichever element of the schedule is active
            // asserts the same lock mode.
            dst.numElements = LockSched_MAX_ELEMENTS.toByte()
            for (i in 0.until(LockSched_MAX_ELEMENTS)) {
                val lockSchedElementPolicy = dst.elements[i]
                lockSchedElementPolicy.assertion.mode = lockMode
            }
        }

        return dst
    }

    /**
     * Walks the door's templated policies and converts each into a LockSchedPolicy, using
     * schedUnidToOid as filled earlier by toLockScheds. A scheduled door-mode policy without a
     * schedule is skipped silently. Policies of other types are passed on with a new empty Sched,
     * and toLockSchedPolicy decides their outcome. Failures are logged for each policy.
     */
    fun toLockSchedPolicies(door: Door, dbFacade: DbFacade, schedUnidToOid: MutableMap<Int, UByte>, lockDbChange: LockDbChange_SchedPolicy) {

        //
        // LockDbChange - SchedPolicies:
        //

        val dstLockSchedPolicies = ArrayList<LockSchedPolicy>()

        for (p in door.templatedPolicies) {

            val sched: Sched
            if (p.type == PolicyTemplateType.SCHEDULED_DOOR_MODE) {
                val ext = ObjectModel.proxySafeCast(p, ScheduledDoorModePolicy::class.java)
                sched = ext.sched ?: continue
            } else {
                // Unsupported policy:
                sched = Sched()
            }

            // Converts only while (size + 1) < LockDbChange_MAX_SCHED_POLICY, so at most
            // LockDbChange_MAX_SCHED_POLICY - 1 policies are kept. Every path inside ends in
            // continue, so the warning and break below run only once the cap is reached.
            if ((dstLockSchedPolicies.size + 1) < LockDbChange_MAX_SCHED_POLICY) {
                try {
                    dstLockSchedPolicies.add(toLockSchedPolicy(p, sched, schedUnidToOid))
                } catch (ex: SkipDomainObjectException) {
                    if (logger.isDebugEnabled) {
                        logger.debug("${Logging.logPrefix(door)}toLockSchedPolicies: ${SchedRef(sched)}: $ex")
                    }
                    continue
                } catch (ex: UnconvertableDomainObjectException) {
                    logger.warn("${Logging.logPrefix(door)}toLockSchedPolicies: ${SchedRef(sched)}: $ex")
                    continue
                }
                continue
            }

            logger.warn("${Logging.logPrefix(door)}toLockSchedPolicies: Unable to add all TemplatedPolicy, reached LockDbChange_MAX_SCHED_POLICY=8")
            break
        }

        lockDbChange.schedPolicy = dstLockSchedPolicies.toTypedArray()

        lockDbChange.numSchedPolicy = dstLockSchedPolicies.size.toUByte()
    }

    /**
     * Each null flag becomes false. pinUnique comes from the caller, because it lives on the
     * cred's cardPin and not on the access modifiers.
     */
    private fun toLockAccessModifiers(src: DoorAccessModifiers, pinUnique: Boolean): LockAccessModifiers {
        val result = LockAccessModifiers()
        result.extDoorTime = src.extDoorTime ?: false
        result.administrator = src.administrator ?: false
        result.privacyExempt = src.privacyExempt ?: false
        result.staticStateLockedExempt = src.staticStateLockedExempt ?: false
        result.emergencyStaticStateLockedExempt = src.emergencyStaticStateLockedExempt ?: false
        result.emergency = src.emergency ?: false
        result.firstCredUnlock = src.firstCredUnlock ?: false
        result.pinUnique = pinUnique
        return result
    }

    /**
     * Toggle command types set both the set flag and the cancel flag for their mode, while one-way
     * types set only the set flag. The BLOCKED_CARD_ONLY types drive the STATIC_STATE_LOCKED mode.
     * Any other command type throws, and toLockCred lets that exception propagate to its caller.
     */
    private fun toLockCredActions(src: CommandCredTemplateType): LockCredActions {
        val result = LockCredActions()

        when (src) {
            CommandCredTemplateType.DOOR_MODE_EMERGENCY_STATIC_STATE_UNLOCKED_TOGGLE -> {
                result.setLockMode_EMERGENCY_STATIC_STATE_UNLOCKED = true
                result.cancelLockMode_EMERGENCY_STATIC_STATE_UNLOCKED = true
            }
            CommandCredTemplateType.DOOR_MODE_EMERGENCY_STATIC_STATE_LOCKED_TOGGLE -> {
                result.setLockMode_EMERGENCY_STATIC_STATE_LOCKED = true
                result.cancelLockMode_EMERGENCY_STATIC_STATE_LOCKED = true
            }
            CommandCredTemplateType.DOOR_MODE_EMERGENCY_STATIC_STATE_UNLOCKED -> {
                result.setLockMode_EMERGENCY_STATIC_STATE_UNLOCKED = true
            }
            CommandCredTemplateType.DOOR_MODE_EMERGENCY_STATIC_STATE_LOCKED -> {
                result.setLockMode_EMERGENCY_STATIC_STATE_LOCKED = true
            }
            CommandCredTemplateType.DOOR_MODE_STATIC_STATE_UNLOCKED_TOGGLE -> {
                result.setLockMode_STATIC_STATE_UNLOCKED = true
                result.cancelLockMode_STATIC_STATE_UNLOCKED = true
            }
            CommandCredTemplateType.DOOR_MODE_BLOCKED_CARD_ONLY_TOGGLE -> {
                result.setLockMode_STATIC_STATE_LOCKED = true
                result.cancelLockMode_STATIC_STATE_LOCKED = true
            }
            CommandCredTemplateType.DOOR_MODE_BLOCKED_CARD_ONLY -> {
                result.setLockMode_STATIC_STATE_LOCKED = true
            }
            else -> {
                throw UnconvertableDomainObjectException("CommandCredTemplateType")
            }
        }

        return result
    }

    /**
     * Unlisted technologies fall back to ANY with only a debug log, so the lock accepts that cred
     * on any technology rather than rejecting it.
     */
    private fun toLockCredTechnology(src: CredTechnology): LockCredTechnology {

        return when (src) {
            CredTechnology.ANY -> LockCredTechnology.ANY

            CredTechnology.PROX_ANY -> LockCredTechnology.PROX_ANY
            CredTechnology.BLE_ANY -> LockCredTechnology.BLE_ANY
            CredTechnology.NFC_ANY -> LockCredTechnology.NFC_ANY
            CredTechnology.DESFIRE_ANY -> LockCredTechnology.DESFIRE_ANY
            CredTechnology.ICLASS_ANY -> LockCredTechnology.ICLASS_ANY

            CredTechnology.BLE_WAVELYNX -> LockCredTechnology.BLE_WAVELYNX
            CredTechnology.BLE_Z9_LOCK -> LockCredTechnology.BLE_Z9_LOCK

            CredTechnology.NFC_GOOGLE -> LockCredTechnology.NFC_GOOGLE
            CredTechnology.NFC_APPLE -> LockCredTechnology.NFC_APPLE
            CredTechnology.NFC_WAVELYNX -> LockCredTechnology.NFC_WAVELYNX

            CredTechnology.DESFIRE_LEAF -> LockCredTechnology.DESFIRE_LEAF
            CredTechnology.DESFIRE_UID -> LockCredTechnology.DESFIRE_UID

            CredTechnology.ICLASS_FULL -> LockCredTechnology.ICLASS_FULL
            CredTechnology.ICLASS_UID -> LockCredTechnology.ICLASS_UID

            else -> {
                if (logger.isDebugEnabled) logger.debug("toLockCredTechnology: Unknown/unsupported CredTechnology, returning ANY: $src")
                LockCredTechnology.ANY // Default
            }
        }
    }

    /**
     * Finds the binary format used to encode a cred number. Either the template's own data layout
     * is taken, or, when anyDataLayout is true, one is chosen from the given layouts that are
     * BASIC with a BINARY data format. The chosen layout must then be BASIC with a BINARY format,
     * or UnconvertableDomainObjectException is thrown.
     */
    private fun getBinaryFormat(cred: Cred, dataLayouts: List<DataLayout>): BinaryFormat {

        val credTemplate = cred.credTemplate ?: throw UnconvertableDomainObjectException( "No CredTemplate")
        val cardPinTemplate: CardPinTemplate = credTemplate.cardPinTemplate ?: throw UnconvertableDomainObjectException( "No CardPinTemplate")

        var dataLayout: DataLayout?
        if (NullSafe.equals(cardPinTemplate.anyDataLayout, true)) {
            // NullSafe.equals(x, true) treats a null anyDataLayout as false, so templates that
            // leave it unset use their own dataLayout.
            if (dataLayouts.isEmpty()) {
                logger.warn("${Logging.logPrefix(cred)}getBinaryFormat: ${CredTemplateRef(credTemplate)}: anyDataLayout=true: no data layouts")
                dataLayout = null
            } else {
                val acceptableCandidates = ArrayList<DataLayout>()

                for (candidate in dataLayouts) {
                    if (candidate.layoutType == DataLayoutType.BASIC) {
                        val basicDataLayoutCandidate = ObjectModel.proxySafeCast(candidate, BasicDataLayout::class.java)
                        // A BASIC layout without a data format is not a candidate and does not
                        // stop the scan.
                        val dataFormat = basicDataLayoutCandidate.dataFormat ?: continue
                        if (dataFormat.dataFormatType == DataFormatType.BINARY) {
                            acceptableCandidates.add(candidate)
                        }
                    }
                }

                // Exactly one candidate is chosen quietly. None leaves the layout null. Several
                // take the first in list order when
                // CHOOSE_FIRST_AVAILABLE_DATA_LAYOUT_FOR_ANY_DATA_LAYOUT is true, with a warning
                // because the choice depends on that order.
                if (acceptableCandidates.size == 1) {
                    dataLayout = acceptableCandidates[0]
                    if (logger.isDebugEnabled) {
                        logger.debug("${Logging.logPrefix(cred)}getBinaryFormat: ${CredTemplateRef(credTemplate)}: anyDataLayout=true: 1 suitable data layout, choosing: ${DataLayoutRef(dataLayout)}")
                    }
                } else if (acceptableCandidates.isEmpty()) {
                    dataLayout = null
                    logger.warn("${Logging.logPrefix(cred)}getBinaryFormat: ${CredTemplateRef(credTemplate)}: anyDataLayout=true: no suitable data layouts")
                } else if (CHOOSE_FIRST_AVAILABLE_DATA_LAYOUT_FOR_ANY_DATA_LAYOUT) { // Choose first available:
                    dataLayout = acceptableCandidates[0]
                    logger.warn("${Logging.logPrefix(cred)}getBinaryFormat: ${CredTemplateRef(credTemplate)}: anyDataLayout=true: ${acceptableCandidates.size} suitable data layouts, choosing: ${DataLayoutRef(dataLayout)}")
                } else {
                    dataLayout = null
                    logger.warn("${Logging.logPrefix(cred)}getBinaryFormat: ${CredTemplateRef(credTemplate)}: anyDataLayout=true: ${acceptableCandidates.size} suitable data layouts, not choosing.")
                }
            }
        } else {
            dataLayout = cardPinTemplate.dataLayout
        }

        // Every path that leaves the layout null ends here, so the caller sees a single "No
        // DataLayout" error whichever rule produced it.
        if (dataLayout == null) {
            throw UnconvertableDomainObjectException( "No DataLayout")
        } else if (dataLayout.layoutType != DataLayoutType.BASIC) {
            throw UnconvertableDomainObjectException( "Unsupported DataLayoutType: ${dataLayout.layoutType}")
        }

        val basicDataLayout = ObjectModel.proxySafeCast(dataLayout, BasicDataLayout::class.java)
        val dataFormat = basicDataLayout.dataFormat ?: throw UnconvertableDomainObjectException( "No DataFormat")
        if (dataFormat.dataFormatType != DataFormatType.BINARY) {
            throw UnconvertableDomainObjectException( "Unsupported DataFormatType: ${dataFormat.dataFormatType}")
        }

        return ObjectModel.proxySafeCast(dataFormat, BinaryFormat::class.java)
    }

    /**
     * Packs the cred number, plus the facility and issue codes when given, into a DecodedRead and
     * encodes it with the formatter for this binary format into a BitBuffer sized by maxBits.
     * Fields the format needs but that are absent are caught earlier in toLockCred. Encoding
     * errors surface as DataFormatterException.
     */
    private fun toBitBuffer(binaryFormat: BinaryFormat, credNum: BigInteger, facilityCode: Int?, issueCode: BigInteger?): BitBuffer {
        val formatter = DataFormatter.forDataFormat(binaryFormat)
        val elements = arrayOf(DecodedReadElement(DataFormatField.CRED_NUM, credNum))
        val r = DecodedRead(elements)
        if (facilityCode != null)
            r.elements.add(DecodedReadElement(DataFormatField.FACILITY_CODE, BigInteger.valueOf(facilityCode.toLong())))
        if (issueCode != null)
            r.elements.add(DecodedReadElement(DataFormatField.ISSUE_CODE, issueCode))
        val bb = BitBuffer(binaryFormat.maxBits, binaryFormat.maxBits)
        formatter.encode(bb, r)
        return bb
    }

    private fun hasFacilityCode_ButUnspecified(binaryFormat: BinaryFormat): Boolean {

        // Only the first FACILITY_CODE field element decides the result. A format with no such
        // element returns false, so the cred needs no facility code.
        for (e in binaryFormat.elements) {
            if (e.type == BinaryElementType.FIELD) {
                val fbe = ObjectModel.proxySafeCast(e, FieldBinaryElement::class.java)
                if (fbe.field == DataFormatField.FACILITY_CODE) {
                    // A field with a static value is filled by the format itself, so the cred does
                    // not have to supply a facility code.
                    return (fbe.staticValue == null) // If staticValue!=null, no DecodedReadElement required
                }
            }
        }
        return false
    }

    private fun hasIssueCode(binaryFormat: BinaryFormat): Boolean {
        // Unlike the facility code check, a static value on the issue code field does not count
        // here: any ISSUE_CODE field makes toLockCred require an issue code from the cred.
        return hasField(binaryFormat, DataFormatField.ISSUE_CODE)
    }

    private fun hasField(binaryFormat: BinaryFormat, field: DataFormatField): Boolean {

        // True as soon as any FIELD element names the field; non-FIELD elements are ignored.
        for (e in binaryFormat.elements) {
            if (e.type == BinaryElementType.FIELD) {
                val fbe = ObjectModel.proxySafeCast(e, FieldBinaryElement::class.java)
                if (fbe.field == field) {
                    return true
                }
            }
        }
        return false
    }

    fun getTimeZone(door: Door): String? {
        // Delegates to DbFacade with null as the second argument. A null result means no zone was
        // found, and toLockConfig then falls back to Joda's default zone.
        return DbFacade.getTimeZone(door, null)
    }

    /**
     * Converts one cred for one door. SkipDomainObjectException marks creds that should not be on
     * the lock: disabled, without accounts, or lacking door privileges.
     * UnconvertableDomainObjectException marks creds that should be there but cannot be encoded.
     * The result carries access modifiers, presentation actions, a schedule bit mask built from
     * schedUnidToOid, effective and expiry dates in the door's zone, technology, encoded card
     * bytes and packed PIN nybbles.
     */
    fun toLockCred(src: Cred, timeZone: DateTimeZone, door: Door, schedUnidToOid: Map<Int, UByte>, dataLayouts: List<DataLayout>, now: DateTime): LockCred {
        val dst = LockCred()

        // Enablement is checked from the cred outward: cred, door, cred account, cred holder and
        // its account, then door account. The first disabled item names the skip reason.
        if (!src.enabled) {
            throw SkipDomainObjectException( "Not enabled")
        } else if (!door.enabled) {
            throw SkipDomainObjectException( "Door not enabled")
        }

        val srcAccount = src.account
        if (srcAccount == null) {
            throw SkipDomainObjectException( "no Account")
        } else if (srcAccount.enabled != true) {
            throw SkipDomainObjectException( "${AccountRef(srcAccount)} not enabled")
        }

        val credHolder = src.credHolder
        // A cred with no holder skips the holder checks entirely; only a present holder must be
        // enabled and have an enabled account.
        if (credHolder != null) {
            if (!credHolder.enabled) {
                throw SkipDomainObjectException("CredHolder not enabled")
            }

            val credHolderAccount = credHolder.account
            if (credHolderAccount == null) {
                throw SkipDomainObjectException( "no CredHolder account")
            } else if (credHolderAccount.enabled != true) {
                throw SkipDomainObjectException( "CredHolder ${AccountRef(credHolderAccount)} not enabled")
            }
        }

        val doorAccount = door.account
        if (doorAccount == null) {
            throw SkipDomainObjectException( "no Door account")
        } else if (doorAccount.enabled != true) {
            throw SkipDomainObjectException( "Door ${AccountRef(doorAccount)} not enabled")
        }

        if (src.unid == null) {
            throw UnconvertableDomainObjectException( "No unid")
        }
        dst.unid = src.unid!!.toUInt()

        val allowedPrivTypes = src.allowedPrivTypes
        // Null privilege types, or a door flag that is not true, both skip the cred.
        if (!NullSafe.equals(allowedPrivTypes?.door, true)) {
            throw SkipDomainObjectException( "!allowedPrivTypes.door")
        }

        val credTemplate = src.credTemplate ?: throw UnconvertableDomainObjectException( "No CredTemplate")
        val cardPinTemplate = credTemplate.cardPinTemplate ?: throw UnconvertableDomainObjectException( "No CardPinTemplate")

        val pin = DbFacade.getPin(src)
        // A cardPin is required even for a PIN-only cred, because pinUnique and credNum are both
        // read from it.
        val cardPin = src.cardPin ?: throw SkipDomainObjectException("no cardPin")
        val credNum = cardPin.credNum
        // Three cases: no PIN and no credNum is skipped; a credNum with or without a PIN goes on;
        // a PIN without a credNum goes on only when SUPPORT_PIN_ONLY is true. With the flag false,
        // every cred that gets past here has a credNum.
        if (NullSafe.isNullOrBlank(pin) && (credNum == null)) {
            throw SkipDomainObjectException("No credNum or pin")
        }
        if (credNum == null && !SUPPORT_PIN_ONLY) {
            throw SkipDomainObjectException("No credNum, SUPPORT_PIN_ONLY=$SUPPORT_PIN_ONLY")
        }
        val doorAccessModifiers = AccessTransaction.getDoorAccessModifiers(src)
        dst.accessModifiers = toLockAccessModifiers(doorAccessModifiers, (cardPin.pinUnique ?: false))

        // Command creds get the mode actions of their command type. Every other lifecycle is a
        // plain access cred.
        if (src.lifecycle == CredLifecycle.COMMAND) {
            val commandBehavior = src.commandBehavior ?: throw SkipDomainObjectException("No CredCommandBehavior")
            val commandCredTemplateType = commandBehavior.commandCredTemplateType ?: throw SkipDomainObjectException("No CommandCredTemplateType")
            dst.presentationActions = toLockCredActions(commandCredTemplateType)
        } else { // Default:
            dst.presentationActions.access = true
        }

        // Evaluated at the caller's now, so the schedules granted can differ from one call to the
        // next.
        val schedsOrAlways = SchedsOrAlways.getAccessGrantedScheds(src, door, now)

        if (schedsOrAlways.always) {
            // Bit 0 of schedMaskBytes[0] means always:
            dst.schedMaskBytes[0] = (dst.schedMaskBytes[0] or 0x01.toUByte())
            if (logger.isTraceEnabled) logger.trace("${Logging.logPrefix(door)}toLockCred: ${CredRef(src)}: always access")
        } else if (schedsOrAlways.isNever) {
            // A never result leaves the whole mask at its initial value, so the lock holds the
            // cred but grants it no schedule.
            if (logger.isTraceEnabled) logger.trace("${Logging.logPrefix(door)}toLockCred: ${CredRef(src)}: no access")
        } else {
            // Else, not always. Hop through the schedUnids and gather the schedOids:
            for (schedUnid in schedsOrAlways.schedUnids) {
                // A schedule that toLockScheds did not convert has no oid and is left out of the
                // mask. An oid below LockSched_FIRST_DEFINABLE_OID would collide with the always
                // bit.
                val schedOid = schedUnidToOid[schedUnid]
                if (schedOid == null) {
                    logger.warn("${Logging.logPrefix(door)}toLockCred: unable to convert Sched unid=${schedUnid} to oid")
                    continue
                } else if (schedOid < LockSched_FIRST_DEFINABLE_OID.toUByte()) {
                    logger.warn("${Logging.logPrefix(door)}toLockCred: schedOid ${schedOid}  out of range for Sched unid=${schedUnid}")
                    continue
                }

                // Otherwise, we have a good schedOid:
                val absoluteBitIndex = schedOid.toInt() - 1
                // The oid minus one is the absolute bit. Oid 3 is bit 2 of byte 0, so it ORs in
                // 0x04. Oid 9 is bit 8, which is byte 1, bit 0, so it ORs in 0x01. An oid whose
                // byte index reaches LockCred_NUM_SCHED_BYTES is dropped with a warning.
                val byteIndex = absoluteBitIndex / 8
                val bitIndexWithinByte = absoluteBitIndex % 8
                if (byteIndex >= LockCred_NUM_SCHED_BYTES) {
                    logger.warn("${Logging.logPrefix(door)}toLockCred: numSchedOids reached LockCred_MAX_SCHED_OIDS=16")
                } else {
                    // byteIndex=0, LockCred.schedMaskBytes[0], contains the always bit (LSB) + schedOids [2-8]:
                    // byteIndex=1, LockCred.schedMaskBytes[1], contains schedOids [9-16]:
                    dst.schedMaskBytes[byteIndex] = dst.schedMaskBytes[byteIndex] or (1.shl(bitIndexWithinByte)).toUByte()
                }
            }
        }
        if (logger.isDebugEnabled) {
            logger.debug("${Logging.logPrefix(door)}toLockCred: ${CredRef(src)}: schedMaskBytes[0]=0x${Bytes.toHexString(dst.schedMaskBytes[0].toByte())} schedMaskBytes[1]=0x${Bytes.toHexString(dst.schedMaskBytes[1].toByte())}")
        }

        // Effective date:
        val effective = AccessTransaction.getEffective(src)
        // A null effective date is sent as a zero LockDate.
        if (effective == null) { // No current effective date on the Cred object
            dst.effective = LockDate()
        } else if (dst.accessModifiers.administrator && !effective.after(Date())) { // Administrators with an effective date in the past get zero:
            if (logger.isDebugEnabled) logger.debug("${Logging.logPrefix(door)}toLockCred: ${CredRef(src)}: admin cred effective date is in the past, setting to zero")
            dst.effective = LockDate() // Zero
        } else {
            // The date is taken in the door's zone, so the lock compares against the local
            // calendar date.
            dst.effective = toLockDate_Local(effective, timeZone)
        }
        // Expires:
        val expires = AccessTransaction.getExpires(src)
        // A cred with no expiry is sent as zero, the same as a missing effective date.
        if (expires == null) {
            dst.expires = LockDate() // Zero
        } else {
            dst.expires = toLockDate_Local(expires, timeZone)
        }

        // A template without a technology accepts any technology.
        dst.technology = if (cardPinTemplate.credTechnology == null) {
            LockCredTechnology.ANY
        } else {
            toLockCredTechnology(cardPinTemplate.credTechnology!!)
        }

        if (credNum != null) {
            // Only creds with a card number need a binary format. PIN-only creds skip this whole
            // block, so a missing data layout does not reject them.
            val binaryFormat = getBinaryFormat(src, dataLayouts)

            val facilityCode: Int?
            val facilityCodeOpt = DbFacade.getFacilityCode(src)
            // A facility code is demanded only when the format has a facility-code field without a
            // static value. If the cred has one but the format has no such field, it is still
            // passed, and the formatter handles it.
            if (hasFacilityCode_ButUnspecified(binaryFormat) && (facilityCodeOpt == null)) {
                throw UnconvertableDomainObjectException( "No facility code available, required by ${BinaryFormatRef(binaryFormat)}")
            } else {
                facilityCode = facilityCodeOpt
            }

            val issueCode: BigInteger?
            val issueCodeOpt = DbFacade.getIssueCode(src)
            if (hasIssueCode(binaryFormat) && (issueCodeOpt == null)) {
                throw UnconvertableDomainObjectException( "No issue code available, required by ${BinaryFormatRef(binaryFormat)}")
            } else {
                issueCode = issueCodeOpt
            }

            val bb: BitBuffer
            try {
                bb = toBitBuffer(binaryFormat, credNum, facilityCode, issueCode)
            } catch (e: DataFormatterException) {
                // Wrapped so that callers handle encoding failures like any other unconvertible
                // cred.
                throw UnconvertableDomainObjectException(e)
            }
            if (logger.isTraceEnabled) logger.trace("bb: ${bb.toBinaryString()}")
            val bbBytes = bb.getBytes()
            // A format whose bytes exceed LockCred_MAX_CRED_BYTES cannot be sent, so the cred is
            // rejected rather than truncated.
            if (bbBytes.size > LockCred_MAX_CRED_BYTES) {
                throw UnconvertableDomainObjectException( "numCredBytes too large: ${bbBytes.size}")
            }
            val bs = bbBytes.copyOf(bbBytes.size)
            dst.credBytes = bs.asUByteArray()
            dst.numCredBytes = bbBytes.size.toUByte()
            // When the format's bit count is not a multiple of 8, the last byte carries unused
            // bits. A 26-bit format gives 26 % 8 = 2 used bits, so 6 bits are trimmed. A 32-bit
            // format leaves trimBitsInLastCredByte at its initial value.
            val bits = binaryFormat.maxBits
            if ((bits % 8) != 0) {
                dst.trimBitsInLastCredByte = (8 - (bits%8)).toByte()
            }
        }
        // A blank PIN passes this check and adds no digits, so a cred with a credNum and an empty
        // PIN gets no PIN nybbles.
        if (pin != null) {
            val pinLen = pin.length
            if (pinLen > LockCred_MAX_PIN_LEN) {
                throw UnconvertableDomainObjectException( "pin too long: $pinLen")
            }
            // Two digits a byte, the first in the high nybble. A 0 digit takes its own nybble, and
            // nybbles past the PIN stay LockCred_PIN_NULL_NYBBLE.
            for (i in 0..<pinLen) {
                // digitToIntOrNull accepts any Unicode decimal digit and rejects letters and
                // symbols. For the PIN "1203", '1' and '2' fill byte 0 high then low, '0' becomes
                // LockCred_PIN_ZERO_NYBBLE in the high nybble of byte 1, and '3' takes its low
                // nybble.
                val digit = pin[i].digitToIntOrNull() ?: throw UnconvertableDomainObjectException( "pin not all digits")
                val nybble = if (digit == 0) LockCred_PIN_ZERO_NYBBLE else digit
                dst.pinDigitNybbles[i / 2] = dst.pinDigitNybbles[i / 2] or (nybble shl (if (i % 2 == 0) 4 else 0)).toUByte()
            }
        }

        return dst
    }

    private fun constrainToRange(value: Int, min: Int, max: Int): Int {
        // Clamps into [min, max]. For example, with 1 and 255, 0 becomes 1, 300 becomes 255 and 42
        // stays 42.
        return if (value < min) {
            min
        } else if (value > max) {
            max
        } else {
            value
        }
    }

    // Round UP:
    private fun toSecondsRoundUp(millis: Int): Int {
        // Integer division truncates toward zero, and any nonzero remainder adds one. 1 ms gives
        // 1, 1000 ms gives 1 and 1001 ms gives 2. For negative input, -1500 ms gives -1 + 1 = 0.
        val intValue = millis / DateTimeConstants.MILLIS_PER_SECOND

        val remainder = millis % DateTimeConstants.MILLIS_PER_SECOND

        var result = intValue

        if (remainder != 0)
            result++

        return result
    }

    fun toDateTime(src: LockDateTime_ToSecond, timeZone: DateTimeZone): DateTime {
        // Joda validates the fields, so a month of 0, a day past the month's end, or a local time
        // that falls in the zone's daylight-saving gap throws instead of being adjusted.
        return DateTime(src.year.toInt(), src.month.toInt(), src.day.toInt(), src.hour.toInt(), src.minute.toInt(), src.second.toInt(), timeZone)
    }

    /**
     * Produces the lock's zone description in minutes. A fixed zone, or ignoreDaylightSavings,
     * sends the standard offset as both offsets with no transitions. Otherwise the zone must have
     * exactly two yearly java.time transition rules, which give the daylight offset and this
     * year's two transition times. A zone with no yearly rules falls back to the fixed form, and
     * any other count throws.
     */
    fun toLockTimeZone(dateTimeZone: DateTimeZone, ignoreDaylightSavings: Boolean): LockTimeZone {
        val result = LockTimeZone()

        // Joda's isFixed is true only for zones whose offset never changes, so any zone with past
        // or future transitions counts as having daylight saving here.
        val hasDst = !dateTimeZone.isFixed
        val dstEnable = hasDst && !ignoreDaylightSavings

        if (dstEnable) { // Has Daylight Savings Time
            val zoneId = ZoneId.of(dateTimeZone.id)
            val zoneRules = zoneId.rules
            // java.time reports yearly rules only for transitions that still recur. A zone that
            // observed daylight saving only in the past has historic transitions but an empty rule
            // list, which is the case handled just below.
            val transitionRules = zoneRules.transitionRules
            if (transitionRules.size == 0) { // No transition rules:
                logger.warn("DateTimeZone isFixed=true, but no rules, disabling DST:" + dateTimeZone.id)
                val offset = dateTimeZone.getStandardOffset(System.currentTimeMillis()) / MILLIS_PER_MINUTE
                result.standardOffset = offset.toShort()
                result.dstOffset = offset.toShort()
                return result
            } else if (transitionRules.size != 2) { // Expect 1 DST start rule and 1 end DST rule:
                throw Exception( "Expected exactly 2 transition rules: ${transitionRules.size}")
            }

            // The start rule is the one whose offset grows. With an offset before of -18000 s and
            // after of -14400 s, rule 0 is not reversed and is the start. If rule 0 shrinks the
            // offset, the two rules swap roles.
            val reverse = transitionRules[0].offsetBefore.totalSeconds > transitionRules[0].offsetAfter.totalSeconds
            val startRule = transitionRules[if (reverse) 1 else 0]
            val endRule = transitionRules[if (reverse) 0 else 1]

            for (transitionRule in transitionRules) {
                if (logger.isTraceEnabled) logger.trace("transitionRule: ${transitionRule} offsetBefore=${transitionRule.offsetBefore.totalSeconds} offsetAfter=${transitionRule.offsetAfter.totalSeconds}")
                if (logger.isTraceEnabled) logger.trace(" ${transitionRule} - getStandardOffset=${transitionRule.standardOffset}")
            }

            // The standard offset is read for the current instant. For example, -18000000 ms /
            // 60000 gives -300, and a start rule's offset after of -14400 s / 60 gives -240 for
            // dstOffset.
            val standardOffset = dateTimeZone.getStandardOffset(System.currentTimeMillis()) / MILLIS_PER_MINUTE
            val dstOffset = startRule.offsetAfter.totalSeconds / SECONDS_PER_MINUTE

            result.standardOffset = standardOffset.toShort()
            result.dstOffset = dstOffset.toShort()
            result.dstTransition = toLockDstTransition(startRule)
            result.standardTransition = toLockDstTransition(endRule)
        } else { // No Daylight Savings Time
            val offset = dateTimeZone.getStandardOffset(System.currentTimeMillis()) / MILLIS_PER_MINUTE
            result.standardOffset = offset.toShort()
            result.dstOffset = offset.toShort()
        }

        return result
    }

    private fun toLockDstTransition(r: ZoneOffsetTransitionRule): LockDstTransition {
        // Uses this year's occurrence of the rule, where the year comes from the system default
        // zone's current date. dateTimeBefore is the local wall-clock time just before the switch,
        // expressed in the offset in force before it.
        return buildLockDstTransition(r.createTransition(LocalDate.now().year).dateTimeBefore)
    }

    fun toBigInteger(content: LockEvtContent_UnknownCred): BigInteger? {
        // The lock's raw unknown-cred bytes are read with the 32-bit raw format from
        // CommonDataFormats, not with any format tied to a door or template.
        val buffer = toBitBuffer(content)
        val format = CommonDataFormats._32_BIT_RAW()
        return toBigInteger(buffer, format)
    }

    fun toBigInteger(content: LockEvtContent_UnknownCred, binaryFormat: BinaryFormat): BigInteger? {
        return toBigInteger(toBitBuffer(content), binaryFormat)
    }

    /**
     * Returns the first CRED_NUM value decoded from the bits. It returns null, never an exception,
     * when the bits do not fit the format or the format yields no CRED_NUM. Every call logs the
     * raw bits and the format at info level.
     */
    fun toBigInteger(bb: BitBuffer, binaryFormat: BinaryFormat): BigInteger? {
        logger.info("toBigInteger: bb: ${bb.toBinaryString()}")
        logger.info("toBigInteger: binaryFormat:${BinaryFormatRef(binaryFormat)}")

        val binaryFormatter = BinaryFormatter.forDataFormat(binaryFormat)

        val read: DecodedRead
        try {
            read = binaryFormatter.decode(bb)
        } catch (e: DataFormatterException) { // Content inconsistent with the BinaryFormat:
            logger.info("toBigInteger: Unable to decode content: ${bb.toBinaryString()} with BinaryFormat: ${BinaryFormatRef(binaryFormat)}", e)
            return null
        }

        val credNumElement = read.getElementsMatchingField(DataFormatField.CRED_NUM).firstOrNull()
        if (credNumElement == null) {
            logger.info("toBigInteger: No CRED_NUM element found in content: ${bb.toBinaryString()} with BinaryFormat: ${BinaryFormatRef(binaryFormat)}")
            return null
        }

        return credNumElement.value
    }

    fun toBitBuffer(content: LockEvtContent_UnknownCred): BitBuffer {
        // Only the valid prefix of credBytes becomes the buffer, so stale trailing bytes in the
        // fixed-size array are not decoded.
        val credBytes = getCredBytes(content.numCredBytes, content.credBytes)
        return BitBuffer(credBytes)
    }

    /**
     * Only the first [numCredBytes] of [credBytes] are valid; they're copied out, limited to the size of [credBytes].
     */
    fun getCredBytes(numCredBytes: UByte, credBytes: UByteArray): ByteArray {
        // The count is clamped to the array size. A numCredBytes of 5 with a 4-byte array copies 4
        // bytes, and 0 gives an empty array.
        val length = (numCredBytes.toInt()).coerceIn(0, credBytes.size)
        val bs = ByteArray(length)
        for (i in 0.until(length)) {
            bs[i] = credBytes[i].toByte()
        }
        return bs
    }
}
