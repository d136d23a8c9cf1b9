/*
 * Tests the translation from domain objects into the lock's records: credentials with their
 * schedule masks and PIN nybbles, schedules and holidays with lock oids, event codes in both
 * directions, scheduled door-mode policies, door config and time-zone DST rules. One Domain2Z9Lock
 * instance and a hol-type index map are shared by all tests. toLockScheds fills a unid-to-oid map,
 * and both credentials and sched policies depend on that map. So schedules are always translated
 * first, and the same map is then passed to the later calls.
 */
package z9.drivers.z9lockio

import java.math.BigInteger
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import z9.db.DbFacade
import z9.db.commondata.CommonHolTypes
import z9.drivers.z9lockio.om.Z9LockDoorDevModConfig
import z9.drivers.z9lockio.om.Z9LockEvtDelta
import z9.drivers.z9lockio.om.Z9LockEvtPolicy
import z9.drivers.z9lockio.protocol.LockDateTime_ToMinute
import z9.drivers.z9lockio.protocol.LockDbChange_Hol
import z9.drivers.z9lockio.protocol.LockDbChange_Sched
import z9.drivers.z9lockio.protocol.LockDbChange_SchedPolicy
import z9.drivers.z9lockio.protocol.LockDstTransition
import z9.drivers.z9lockio.protocol.LockEvtCode
import z9.drivers.z9lockio.protocol.LockMode
import z9.om.Account
import z9.om.cred.CardPin
import z9.om.cred.CardPinTemplate
import z9.om.cred.Cred
import z9.om.cred.CredPrivBinding
import z9.om.cred.CredTemplate
import z9.om.cred.dataformat.DataFormatField
import z9.om.cred.dataformat.binary.BinaryElementType
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.dataformat.binary.FieldBinaryElement
import z9.om.cred.dataformat.binary.ParityBinaryElement
import z9.om.cred.datalayout.basic.BasicDataLayout
import z9.om.dev.types.DoorModeType
import z9.om.dev.types.Door
import z9.om.evt.EvtCodeAndSubCode
import z9.om.policy.templated.ScheduledDoorModePolicy
import z9.om.sched.CustomCycle
import z9.om.sched.Hol
import z9.om.sched.HolCal
import z9.om.sched.HolType
import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement
import z9.om.sched.SchedLevel
import z9.util.Dates

class Domain2Z9LockTest {

    /**
     * Shared by every test; each test passes in its own maps and change records.
     */
    private val d2l = Domain2Z9Lock()
    /**
     * Enabled account with unid 1, set as the owner of the doors and the cred in the first test.
     */
    private val account = Account().apply { unid = 1; enabled = true }

    /** TYPE_1..TYPE_8 with unids 101..108, so TYPE(i) has lock hol type index i. */
    private val commonHolTypes: List<HolType> = (0..7).map { i -> CommonHolTypes.TYPE(i).apply { unid = 101 + i } }
    /**
     * Maps each hol type unid (101-108) to its lock index (0-7); toLockScheds and toLockHols use
     * it to set hol-type bits.
     */
    private val holTypeUnidToIndex = d2l.buildHolTypeUnidToIndex(commonHolTypes)

    /** 26 bits: even parity over bits 1-12, facility code (8), cred number (16), odd parity over bits 13-24. */
    private fun format26() = BinaryFormat().apply {
        // Same layout as in the formatter test; a fixed 26 bits gives 4 cred bytes with 6 trim
        // bits.
        minBits = 26
        maxBits = 26
        elements.add(ParityBinaryElement(BinaryElementType.EVEN_PARITY).apply { numBits = 1; rangeStart = 1; rangeNumBits = 12 })
        elements.add(FieldBinaryElement().apply { field = DataFormatField.FACILITY_CODE; numBits = 8 })
        elements.add(FieldBinaryElement().apply { field = DataFormatField.CRED_NUM; numBits = 16 })
        elements.add(ParityBinaryElement(BinaryElementType.ODD_PARITY).apply { numBits = 1; rangeStart = 13; rangeNumBits = 12 })
    }

    /**
     * Builds a sched with one element: start and stop as SQL times, the given days and the given
     * hol types.
     */
    private fun sched(unid: Int, start: Pair<Int, Int>, stop: Pair<Int, Int>, days: List<SchedDay>, types: List<HolType> = listOf()) = Sched().apply {
        this.unid = unid
        elements.add(SchedElement().apply {
            this.start = Dates.buildSqlTime(start.first, start.second, 0)
            this.stop = Dates.buildSqlTime(stop.first, stop.second, 0)
            schedDays.addAll(days)
            holTypes.addAll(types)
        })
    }

    /**
     * unid 30, weekdays 08:00-17:00, no hol types.
     */
    private val officeHours = sched(30, 8 to 0, 17 to 0, listOf(SchedDay.MON, SchedDay.TUES, SchedDay.WED, SchedDay.THUR, SchedDay.FRI))
    /**
     * unid 31, Saturday 09:30-12:10, TYPE(1) (lock index 1).
     */
    private val saturdayMorning = sched(31, 9 to 30, 12 to 10, listOf(SchedDay.SAT), listOf(commonHolTypes[1]))

    @Test
    fun toLockCredGivesCredBytesTrimBitsAndSchedMask() {
        val door = Door().apply { unid = 10; enabled = true; account = this@Domain2Z9LockTest.account }
        val cred = Cred().apply {
            unid = 20
            enabled = true
            account = this@Domain2Z9LockTest.account
            allowedPrivTypes.door = true
            credTemplate = CredTemplate().apply {
                cardPinTemplate = CardPinTemplate().apply { dataLayout = BasicDataLayout().apply { dataFormat = format26() } }
            }
            cardPin = CardPin().apply { credNum = BigInteger.valueOf(45678); facilityCode = 123 }
        }
        // The oids are given by hand here, not taken from toLockScheds.
        val schedUnidToOid = mapOf(officeHours.unid to 2.toUByte(), saturdayMorning.unid to 9.toUByte())
        val now = DateTime(2024, 6, 3, 12, 0, DateTimeZone.UTC)
        // Each call builds a new lock cred from the current state of door and cred, so the steps
        // below can add bindings and a PIN and call it again.
        fun toLockCred() = d2l.toLockCred(cred, DateTimeZone.forID("America/New_York"), door, schedUnidToOid, listOf(), now)
        fun binding(sched: Sched?) = CredPrivBinding().apply { this.cred = cred; devAsDoorAccessPriv = door; this.sched = sched }

        // No privilege for the door: the cred is still sent, with an empty mask.
        val none = toLockCred()
        assertEquals(20u, none.unid)
        assertEquals(true, none.presentationActions.access)
        // 1 | 01111011 (123) | 1011001001101110 (45678) | 1: bits 1-12 hold 9 ones (even parity 1),
        // bits 13-24 hold 6 (odd parity 1).
        assertEquals(listOf(0xBD, 0xD9, 0x37, 0x40), none.credBytes.take(none.numCredBytes.toInt()).map { it.toInt() })
        // numCredBytes, not the array's length, is the count of bytes that hold the cred.
        assertEquals(4.toUByte(), none.numCredBytes)
        assertEquals(6.toByte(), none.trimBitsInLastCredByte, "26 bits use 2 of the fourth byte")
        assertEquals(listOf(0, 0), none.schedMaskBytes.map { it.toInt() })

        // Two schedules: oid 2 is byte 0 bit 1, oid 9 is byte 1 bit 0.
        door.credPrivBindings.add(binding(officeHours))
        door.credPrivBindings.add(binding(saturdayMorning))
        // Both masks are consistent with bit index oid − 1: oid 2 gives index 1, which is 0x02 in
        // byte 0; oid 9 gives index 8, which is 0x01 in byte 1.
        assertEquals(listOf(0x02, 0x01), toLockCred().schedMaskBytes.map { it.toInt() })

        // A binding without a schedule gives always (bit 0), and the schedule bits go.
        door.credPrivBindings.add(binding(null))
        val always = toLockCred()
        // Once any binding has no schedule, the scheduled bindings add no bits and only bit 0
        // stays set.
        assertEquals(listOf(0x01, 0x00), always.schedMaskBytes.map { it.toInt() })
        // Privileges change only the mask; the cred bytes stay the same.
        assertEquals(none.credBytes.toList(), always.credBytes.toList())
        assertEquals(listOf(0, 0, 0, 0), always.pinDigitNybbles.map { it.toInt() })

        // A PIN goes to the lock two digits a byte, the first in the high nybble.
        cred.cardPin.pin = "12345"
        // An odd digit count leaves the last low nybble 0; here 5 digits fill 2.5 bytes and the
        // fourth byte stays 0.
        assertEquals(listOf(0x12, 0x34, 0x50, 0), toLockCred().pinDigitNybbles.map { it.toInt() })
    }

    @Test
    fun toLockSchedsAndToLockHolsGiveOidsAndEntries() {
        // A sched the lock cannot hold gets no oid and uses none up.
        val customCycle = sched(32, 8 to 0, 9 to 0, listOf(SchedDay.SUN)).apply { elements[0].customCycle = CustomCycle().apply { enabled = true } }
        val schedUnidToOid = HashMap<Int, UByte>()
        val schedChange = LockDbChange_Sched()
        // Oids are given in list order starting at 2; the custom-cycle sched is skipped, so 31
        // gets 3, not 4.
        d2l.toLockScheds(listOf(officeHours, customCycle, saturdayMorning), holTypeUnidToIndex, schedUnidToOid, schedChange)

        assertEquals(mapOf(30 to 2.toUByte(), 31 to 3.toUByte()), schedUnidToOid)
        assertEquals(2.toUByte(), schedChange.numSched)
        assertEquals(listOf(30u, 31u), schedChange.sched.map { it.unid })
        // start, stop (quarter hours; an exact stop is sent one quarter early), days (Monday bit 0), hol types
        fun elements(i: Int) = schedChange.sched[i].elements.map {
            listOf(it.start.quarterHour.toInt(), it.stop.quarterHour.toInt(), it.daysOfWeek.toInt(), it.holTypes.toInt())
        }
        // 08:00 is quarter 32; 17:00 is quarter 68, sent as 67; Monday to Friday is bits 0-4,
        // 0x1F.
        assertEquals(listOf(listOf(32, 67, 0x1F, 0)), elements(0))
        // 09:30 is 38; 12:10 is 48.67 quarters, so it rounds down to 48 and does not lose another
        // quarter; Saturday is bit 5, 0x20; TYPE(1) is 0x02.
        assertEquals(listOf(listOf(38, 48, 0x20, 0x02)), elements(1))

        // The year comes from the clock, so the expected dates move with the year the test runs
        // in.
        val thisYear = DateTime().year
        fun sqlDate(year: Int, month: Int, day: Int) = java.sql.Date.valueOf(LocalDate.of(year, month, day))
        val holCal = HolCal()
        // Next year only, whole day, types 1 and 3:
        holCal.elements.add(Hol().apply {
            // Indexes 0 and 2 give the hol-type bits 0x05; with no start or stop time the entry
            // covers 00:00-23:59.
            unid = 1; date = sqlDate(thisYear + 1, 7, 4)
            holTypes.addAll(listOf(commonHolTypes[0], commonHolTypes[2]))
        })
        // Every year from 9 years ahead, all types; only years +9 and +10 fall in the window:
        holCal.elements.add(Hol().apply {
            // All hol types give 0xFF; the start and stop times carry over to every repeated year.
            unid = 2; date = sqlDate(thisYear + 9, 1, 1); isRepeat = true; isAllHolTypes = true
            start = Dates.buildSqlTime(10, 0, 0); stop = Dates.buildSqlTime(14, 30, 0)
        })
        // From last year, repeated for one more year only: this year's is sent, no later ones.
        holCal.elements.add(Hol().apply {
            // One repeat year after last year's date gives only this year's Dec 31, with type bit
            // 0x02.
            unid = 4; date = sqlDate(thisYear - 1, 12, 31); isRepeat = true; numYearsRepeat = 1; holTypes.add(commonHolTypes[1])
        })
        // Last year, not repeating: past, dropped.
        holCal.elements.add(Hol().apply { unid = 3; date = sqlDate(thisYear - 1, 3, 1); holTypes.add(commonHolTypes[0]) })

        val holChange = LockDbChange_Hol()
        d2l.toLockHols(holCal, holTypeUnidToIndex, holChange)

        fun LockDateTime_ToMinute.fields() = listOf(year.toInt(), month.toInt(), day.toInt(), hour.toInt(), minute.toInt())
        // Four entries: one each from unids 4 and 1, two from unid 2, none from unid 3.
        assertEquals(4.toUByte(), holChange.numHol)
        // Entries come out in date order, not in calendar order: unid 4's entry this year comes
        // first, although it was added third.
        assertEquals(
            listOf(
                Triple(listOf(thisYear, 12, 31, 0, 0), listOf(thisYear, 12, 31, 23, 59), 0x02),
                Triple(listOf(thisYear + 1, 7, 4, 0, 0), listOf(thisYear + 1, 7, 4, 23, 59), 0x05),
                Triple(listOf(thisYear + 9, 1, 1, 10, 0), listOf(thisYear + 9, 1, 1, 14, 30), 0xFF),
                Triple(listOf(thisYear + 10, 1, 1, 10, 0), listOf(thisYear + 10, 1, 1, 14, 30), 0xFF),
            ),
            holChange.hol.map { Triple(it.start.fields(), it.stop.fields(), it.holTypes.toInt()) })
    }

    @Test
    fun everyMappedLockEvtCodeComesBack() {
        // Collects each lock code that has a domain counterpart, keeping the entries order.
        val mapped = LockEvtCode.entries.mapNotNull { code -> d2l.fromLockEvtCode(code)?.let { code to it } }
        for ((code, evtCodeAndSubCode) in mapped) {
            // toLockEvtCode must invert fromLockEvtCode for every mapped code.
            assertEquals(code, d2l.toLockEvtCode(evtCodeAndSubCode), "$code -> $evtCodeAndSubCode")
        }
        // Every code but NONE (the non-event) has a counterpart, each a different one:
        assertEquals(LockEvtCode.entries - LockEvtCode.NONE, mapped.map { it.first })
        // No two lock codes share a counterpart, so the reverse map has no ties.
        assertEquals(mapped.size, mapped.map { it.second }.toSet().size)
        assertNull(d2l.fromLockEvtCode(LockEvtCode.NONE))
        // A code with no lock counterpart goes out as NONE:
        val unmapped = EvtCodeAndSubCode.entries.first { it !in mapped.map { m -> m.second } }
        assertEquals(LockEvtCode.NONE, d2l.toLockEvtCode(unmapped))
    }

    @Test
    fun scheduledDoorModePoliciesGoOutWithTheirModes() {
        // Multi-level: Monday mornings card only, afternoons unlocked.
        val levels = sched(33, 8 to 0, 12 to 0, listOf(SchedDay.MON)).apply {
            // Multi-level: each element's level selects its door mode through levelMappings, and
            // the policy's own doorModeType is left unset.
            multiLevel = true
            elements[0].level = 1
            elements.add(SchedElement().apply {
                start = Dates.buildSqlTime(13, 0, 0); stop = Dates.buildSqlTime(17, 0, 0); schedDays.add(SchedDay.MON); level = 2
            })
            levelMappings[1] = SchedLevel().apply { doorModeType = DoorModeType.CARD_ONLY }
            levelMappings[2] = SchedLevel().apply { doorModeType = DoorModeType.STATIC_STATE_UNLOCKED }
        }
        val door = Door().apply {
            templatedPolicies.add(ScheduledDoorModePolicy().apply { sched = officeHours; doorModeType = DoorModeType.STATIC_STATE_UNLOCKED })
            templatedPolicies.add(ScheduledDoorModePolicy().apply { sched = levels })
        }
        val schedUnidToOid = HashMap<Int, UByte>()
        // toLockScheds runs first, only to fill schedUnidToOid; its change record is thrown away.
        d2l.toLockScheds(listOf(officeHours, levels), holTypeUnidToIndex, schedUnidToOid, LockDbChange_Sched())
        val change = LockDbChange_SchedPolicy()
        // The database is in-memory H2 and is closed in finally, even when the translation throws.
        val db = DbFacade("jdbc:h2:mem:schedPolicies")
        try { d2l.toLockSchedPolicies(door, db, schedUnidToOid, change) } finally { db.close() }

        assertEquals(2.toUByte(), change.numSchedPolicy)
        val (single, multi) = change.schedPolicy.toList()
        assertEquals(schedUnidToOid[officeHours.unid], single.schedOid)
        // The single-mode policy has 8 elements although officeHours has one, and each element
        // carries the policy's mode.
        assertEquals(8.toByte(), single.numElements)
        // Every one of the 8 elements asserts the policy's STATIC_STATE_UNLOCKED mode.
        assertEquals(List(8) { LockMode.STATIC_STATE_UNLOCKED }, single.elements.map { it.assertion.mode })
        assertEquals(schedUnidToOid[levels.unid], multi.schedOid)
        assertEquals(2.toByte(), multi.numElements)
        // Only the first numElements entries count, so the list is cut to 2 before the modes are
        // compared, level 1 first.
        assertEquals(listOf(LockMode.CARD_ONLY, LockMode.STATIC_STATE_UNLOCKED), multi.elements.take(2).map { it.assertion.mode })
    }

    @Test
    fun lockConfigCarriesEvtPoliciesAndDefaultTimesInSeconds() {
        val config = Z9LockDoorDevModConfig()
        config.evtPolicies.add(Z9LockEvtPolicy().apply {
            // The policy is keyed by the domain code that IPB_PRESSED maps to, and toLockConfig
            // has to map it back.
            evtCodeAndSubCode = d2l.fromLockEvtCode(LockEvtCode.IPB_PRESSED); evtDelta = Z9LockEvtDelta().apply { isSuppress = true }
        })
        val door = Door().apply { unid = 11; devModConfig = config }
        // The config sets no times, so the four values below are the defaults.
        val lockConfig = d2l.toLockConfig(door, listOf())
        assertEquals(1.toUByte(), lockConfig.numEvtPolicy)
        assertEquals(LockEvtCode.IPB_PRESSED, lockConfig.evtPolicies[0].evtCode)
        assertEquals(true, lockConfig.evtPolicies[0].evtDelta.suppress)
        // Strike, extended strike, held and extended held times, in seconds.
        assertEquals(listOf(3, 10, 60, 180),
            with(lockConfig) { listOf(strikeTime, extendedStrikeTime, heldTime, extendedHeldTime).map { it.toInt() } })
    }

    @Test
    fun dstTransitionsAreThoseOfThisYearInLocalTime() {
        fun LockDstTransition.fields() = listOf(month.toInt(), nth.toInt(), dayOfWeek.toInt(), hour.toInt())
        // dayOfWeek 0 is Sunday; New York changes on the 2nd Sunday of March and the 1st Sunday of
        // November, both at 02:00.
        val newYork = d2l.toLockTimeZone(DateTimeZone.forID("America/New_York"), false)
        // The fields are month, nth Sunday, day of week and local hour.
        assertEquals(listOf(3, 2, 0, 2), newYork.dstTransition.fields())
        assertEquals(listOf(11, 1, 0, 2), newYork.standardTransition.fields())
        // Berlin changes on the last Sunday of March at 02:00 and of October at 03:00 local time.
        fun nthLastSunday(month: Int) =
            (LocalDate.now().withMonth(month).with(TemporalAdjusters.lastInMonth(DayOfWeek.SUNDAY)).dayOfMonth - 1) / 7 + 1
        val berlin = d2l.toLockTimeZone(DateTimeZone.forID("Europe/Berlin"), false)
        // (day − 1) / 7 + 1 gives the Sunday's number in its month: a last Sunday on the 31st is
        // the 5th (30 / 7 + 1), one on the 25th is the 4th.
        assertEquals(listOf(3, nthLastSunday(3), 0, 2), berlin.dstTransition.fields())
        // The end of DST is at 03:00 local summer time, which is the same moment as 02:00 standard
        // time.
        assertEquals(listOf(10, nthLastSunday(10), 0, 3), berlin.standardTransition.fields())
    }
}
