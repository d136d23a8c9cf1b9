/*
 * Converts between Java time values and the lock protocol's forms, and holds the protocol's limits
 * and defaults. A time of day becomes a quarter-hour count, stepped back for end times.
 * getLockTimeZone reads a zone's yearly transition rules for the current year and sorts them, by
 * the direction of the offset change, into DST start and end. It then turns each into month,
 * weekday-in-month, weekday and hour through buildLockDstTransition and getNthOccurrenceInMonth.
 * toZoneId goes the other way: it builds that form for every available zone and keeps those whose
 * four fields match the template.
 */
package z9.drivers.z9lockio

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.zone.ZoneOffsetTransition
import z9.drivers.z9lockio.protocol.LockDstTransition
import z9.drivers.z9lockio.protocol.LockFunction
import z9.drivers.z9lockio.protocol.LockMode
import z9.drivers.z9lockio.protocol.LockTimeOfDay_ToQuarterHour
import z9.drivers.z9lockio.protocol.LockTimeZone

/**
 * Encode hour and minute into quarterHour.
 * @param lockWillRoundUpBecauseItIsEndTime If set and the time falls exactly on a quarter hour,
 * the previous quarter hour is stored instead.
 */
@ExperimentalUnsignedTypes
fun LockTimeOfDay_ToQuarterHour.build(
    hour: Int,
    minute: Int,
    lockWillRoundUpBecauseItIsEndTime: Boolean
) {
    // Minutes are truncated to the quarter hour below, so 8:30 gives 510 / 15 = 34, and 8:40 also
    // gives 34.
    val minuteOfDay_FullTime = hour * 60 + minute
    // 23:59 gives 1439 / 15 = 95, the largest value within a day, which fits the unsigned byte.
    quarterHour = (minuteOfDay_FullTime / 15).toUByte()
    // Quarter hour 0 is never decremented, which keeps the unsigned value from wrapping. A
    // midnight end time stays 0.
    if (quarterHour.toInt() > 0) {
        // An end time is rounded up by the lock, so an exact quarter hour has to be sent one quarter earlier.
        if (lockWillRoundUpBecauseItIsEndTime && minuteOfDay_FullTime % 15 == 0) {
            // An end time of 17:00 gives 1020 / 15 = 68 and is sent as 67, which the lock turns
            // back into 17:00. 17:10 stays 68, since 1030 is not a multiple of 15.
            --quarterHour // step back one quarter hour
        }
    }
}

fun getLocalLockTimeZone(): LockTimeZone {
    return getLockTimeZone(ZoneId.systemDefault())
}
fun getLockTimeZone(zoneId: ZoneId): LockTimeZone {
    // transitionRules lists only the yearly recurring rules. A zone without them, such as a fixed
    // offset, yields an empty list and takes the January branch below.
    val rules = zoneId.rules
    // The result holds only for the current year in that zone, so it can differ once the year
    // changes.
    val currentYear = LocalDate.now(zoneId).getYear()

    // Collect this year's offset transitions of the zone, in chronological order

    val zone_transitionsThisYear: List<ZoneOffsetTransition> =
        rules.transitionRules.mapNotNull { it.createTransition(currentYear) }.sortedBy { it.dateTimeBefore }

    // The two transitions are told apart by the direction of the offset change, not by their
    // order, so zones whose DST spans the new year are handled too.
    val zone_dstStartTransition = zone_transitionsThisYear.firstOrNull { it.offsetBefore.totalSeconds < it.offsetAfter.totalSeconds }
    // In America/New_York, the rule in March goes from -18000 to -14400 seconds and becomes the
    // DST start; the one in November goes back and becomes the standard start.
    val zone_standardStartTransition =  zone_transitionsThisYear.firstOrNull { it.offsetBefore.totalSeconds > it.offsetAfter.totalSeconds}

    val zone_offsetToStandardMinutes: Int
    val zone_offsetToDstMinutes: Int
    if (zone_dstStartTransition != null) {
        // There's a transition to DST this year
        zone_offsetToStandardMinutes = zone_dstStartTransition.offsetBefore.totalSeconds / 60
        // Offsets are whole minutes, positive east of UTC: New York gives -18000 / 60 = -300 for
        // standard time and -14400 / 60 = -240 for DST.
        zone_offsetToDstMinutes = zone_dstStartTransition.offsetAfter.totalSeconds / 60
    } else {
        // There's no DST transition, use the current year's January 1st offset
        val jan1 = LocalDateTime.of(currentYear, 1, 1, 0, 0)
        // This branch covers zones without a DST start this year. Their offset is read at local
        // midnight on January 1.
        val offsetToStandard = rules.getOffset(jan1)
        // Asia/Tokyo, for example, gets 32400 / 60 = 540 for both offsets, and both transitions
        // below stay default.
        zone_offsetToStandardMinutes = offsetToStandard.totalSeconds / 60
        zone_offsetToDstMinutes = zone_offsetToStandardMinutes // Same as standard
    }

    // dateTimeBefore is wall-clock time in the offset before the change. A zone with no transition
    // gets a default LockDstTransition.
    val lock_dstStartTransition = zone_dstStartTransition?.dateTimeBefore?.let { buildLockDstTransition(it) } ?: LockDstTransition()
    // New York gives month 3, nth 2, day 0, hour 2 for the DST start and 11, 1, 0, 2 for the end.
    val lock_dstEndTransition = zone_standardStartTransition?.dateTimeBefore?.let { buildLockDstTransition(it) } ?: LockDstTransition()

    // Zone offsets lie within ±18 hours, that is ±1080 minutes, so the conversion to Short never
    // truncates.
    return LockTimeZone(
        standardOffset = zone_offsetToStandardMinutes.toShort(),
        dstOffset = zone_offsetToDstMinutes.toShort(),
        standardTransition = lock_dstEndTransition,
        dstTransition = lock_dstStartTransition
    )
}

/**
 * Month 1–12, nth 1–5, day 0–6 and hour 0–23 each fit one unsigned byte. Saturday gives 6 % 7 = 6
 * and Sunday gives 7 % 7 = 0.
 */
internal fun buildLockDstTransition(dateTimeBefore: LocalDateTime): LockDstTransition {
    return LockDstTransition(
        dateTimeBefore.getMonthValue().toUByte(),
        getNthOccurrenceInMonth(dateTimeBefore).toUByte(), // nth occurrence of the weekday in the month
        (dateTimeBefore.dayOfWeek.value % 7).toUByte(), // 0 = Sunday
        dateTimeBefore.hour.toUByte()
    )
}

// Helper function to determine the nth occurrence of the day in the month
private fun getNthOccurrenceInMonth(dateTime: LocalDateTime): Byte {
    // The count reached equals (dayOfMonth − 1) / 7 + 1: day 8 gives 2, day 22 gives 4, and days
    // 29 to 31 give 5.
    val firstDay = dateTime.withDayOfMonth(1)
    var count = 0
    var currentDay = firstDay

    while (currentDay.month == dateTime.month) {
        if (currentDay.dayOfWeek == dateTime.dayOfWeek) {
            count++
            if (currentDay.dayOfMonth == dateTime.dayOfMonth) {
                return if (count >= 5) 5.toByte() else count.toByte() // Cap at 5
            }
        }
        currentDay = currentDay.plusDays(1)
    }
    return 1
}

/**
 * Every zone without DST whose offset equals the template's matches, since all such zones carry
 * the same default transitions; aliases of one zone match together.
 */
fun findMatchingZoneIds(
    template: LockTimeZone,
): List<ZoneId> {
    // This builds a LockTimeZone for every available zone, each for that zone's current year.
    return ZoneId.getAvailableZoneIds().asSequence()
        .map(ZoneId::of)
        .filter { zoneId ->
            getLockTimeZone(zoneId).let { lockTimeZone ->
                lockTimeZone.standardOffset == template.standardOffset &&
                        lockTimeZone.dstOffset == template.dstOffset &&
                        lockTimeZone.standardTransition.matches(template.standardTransition) &&
                        lockTimeZone.dstTransition.matches(template.dstTransition)
            }
        }
        .toList()
}

/** Returns the first ZoneId matching [template], or null if none matches. */
fun toZoneId(template: LockTimeZone): ZoneId? {
    val matchingZoneIds = findMatchingZoneIds(template)
    // getAvailableZoneIds returns a Set, so which zone comes first among several matches is not
    // fixed.
    return matchingZoneIds.firstOrNull() // Return the first matching ZoneId or null
}

/**
 * Compares only the four values that buildLockDstTransition fills in; any other state of
 * LockDstTransition plays no part.
 */
private fun LockDstTransition.matches(other: LockDstTransition): Boolean {
    return this.month == other.month &&
            this.nth == other.nth &&
            this.dayOfWeek == other.dayOfWeek &&
            this.hour == other.hour
}

const val Z9LOCKIO_PROTOCOL_VERSION_MAJOR = 0
const val Z9LOCKIO_PROTOCOL_VERSION_MINOR = 1
/**
 * 0xFFF is 4095, the largest value that fits in 12 bits.
 */
const val LockDate_MAX_YEAR: Int = 0xFFF
/**
 * 0x7F sets bits 0 to 6; 0x3E sets bits 1 to 5 and leaves bits 0 and 6 clear.
 */
const val LockSchedElement_NO_DAYS_OF_WEEK: Int = 0
// Bit mask with all seven days set.
const val LockSchedElement_ALL_DAYS_OF_WEEK: Int = 0x7F
// Bit mask of the five weekdays.
const val LockSchedElement_WEEKDAYS: Int = 0x3E
const val LockSchedElement_NO_HOL_TYPES: Byte = 0
/**
 * All eight bits are set, which is -1 as a signed Byte.
 */
const val LockSchedElement_ALL_HOL_TYPES: Byte = 0xFF.toByte()
const val MAX_HOL_TYPE: Int = 8  // that is, 9 types
const val LockSched_MAX_ELEMENTS: Int =
    8  
const val LockSched_ALWAYS_OID: Int =
    1  // builtin
/**
 * OID 1 is taken by the built-in schedule, so definable schedules start at 2.
 */
const val LockSched_FIRST_DEFINABLE_OID: Int = LockSched_ALWAYS_OID + 1

const val LockCred_MAX_SCHED_OIDS: Int = 16
/**
 * This rounds bits up to whole bytes: (16 + 7) >> 3 = 2.
 */
const val LockCred_NUM_SCHED_BYTES: Int = (LockCred_MAX_SCHED_OIDS + 7) shr 3
const val LockCred_MAX_CRED_BYTES: Int = 16
const val LockCred_MAX_PIN_LEN: Int = 8
const val LockCred_PIN_NULL_NYBBLE: Int = 0x0
const val LockCred_PIN_ZERO_NYBBLE: Int = 0x6

const val LockEvtBatch_MAX_EVT: Int = 32 

const val LockConfig_MAX_STRIKE_TIME: Byte = 0xFF.toByte()
const val LockConfig_MAX_HELD_TIME: Byte = 0xFF.toByte()
const val LockConfig_MAX_EVT_POLICY: Int = 0xFF
val LockConfig_DEFAULT_LOCK_FUNCTION: LockFunction = LockFunction.OFFICE
const val LockConfig_DEFAULT_STRIKE_TIME: Int = 3
const val LockConfig_DEFAULT_EXT_STRIKE_TIME: Int = 10
const val LockConfig_DEFAULT_HELD_TIME: Int = 60
const val LockConfig_DEFAULT_EXT_HELD_TIME: Int = 180
val LockConfig_DEFAULT_LOCK_MODE: LockMode = LockMode.CARD_ONLY
const val LockConfig_DEFAULT_DOOR_FORCED_MASKING: Boolean = false
const val LockConfig_DEFAULT_DOOR_HELD_MASKING: Boolean = false
const val LockDbChange_MAX_HOL: Int = 32
const val LockDbChange_MAX_SCHED: Int =
    15  
const val LockDbChange_MAX_SCHED_POLICY: Int = 8
/**
 * Tied to LockCred_MAX_SCHED_OIDS, so raising that limit also raises this one and
 * LockCred_NUM_SCHED_BYTES.
 */
const val LockDbChange_MAX_CRED: Int = LockCred_MAX_SCHED_OIDS
/**
 * Monday-first, 0 to 6, unlike the Sunday-0 weekday that buildLockDstTransition writes.
 */
const val LockDayOfWeek_MONDAY: Int = 0
const val LockDayOfWeek_TUESDAY: Int = 1
const val LockDayOfWeek_WEDNESDAY: Int = 2
const val LockDayOfWeek_THURSDAY: Int = 3
const val LockDayOfWeek_FRIDAY: Int = 4
const val LockDayOfWeek_SATURDAY: Int = 5
const val LockDayOfWeek_SUNDAY: Int = 6
