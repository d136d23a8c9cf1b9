/*
 * Tests getLockTimeZone on New York: standard and DST offsets in minutes and both DST transitions
 * as month, nth weekday, weekday and hour. findMatchingZoneIds is then applied to that result and
 * must return New York again. It must not return a zone with another offset, or a zone with the
 * same standard offset but no DST.
 */
package z9.drivers.z9lockio

import java.time.ZoneId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.drivers.z9lockio.protocol.LockDstTransition

class LockTimeZoneTest {

    /**
     * Brings a transition down to plain ints so the expected values can be written as lists.
     */
    private fun LockDstTransition.fields() = listOf(month.toInt(), nth.toInt(), dayOfWeek.toInt(), hour.toInt())

    @Test
    fun newYorkGivesOffsetsAndTransitionsAndIsFoundAgain() {
        // getLockTimeZone works on the current year; New York's rule (second Sunday of March,
        // first Sunday of November, 02:00 local) gives the same fields in every year.
        val tz = getLockTimeZone(ZoneId.of("America/New_York"))
        assertEquals((-5 * 60).toShort(), tz.standardOffset, "standard offset, minutes")
        assertEquals((-4 * 60).toShort(), tz.dstOffset, "DST offset, minutes")
        // month, nth weekday of the month, day of week (0 = Sunday), hour
        assertEquals(listOf(3, 2, 0, 2), tz.dstTransition.fields(), "DST start")
        assertEquals(listOf(11, 1, 0, 2), tz.standardTransition.fields(), "DST end")

        // Searches the zone ids whose offsets and DST rule give the same lock time zone.
        val matches = findMatchingZoneIds(tz)
        assertTrue(ZoneId.of("America/New_York") in matches, "matches: $matches")
        // Chicago has the same DST dates but is one hour further west, so only the offsets differ.
        assertFalse(ZoneId.of("America/Chicago") in matches, "other offset must not match")
        // Bogota shares the -05:00 standard offset but has no DST, so the DST fields alone must
        // rule it out.
        assertFalse(ZoneId.of("America/Bogota") in matches, "same standard offset without DST must not match")
    }
}
