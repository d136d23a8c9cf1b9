/*
 * Checks how DoorAccessTransaction decides door access for one cred and one door, covering the
 * cred's validity dates and schedule-based privileges. Each case builds the object graph in memory
 * with fixed unids. It then compares SchedsOrAlways, which names the schedules that grant access,
 * with the AccessDeniedReason list that the decision fills in.
 */
package z9.drivers.access

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.om.Account
import z9.om.cred.Cred
import z9.om.cred.CredPrivBinding
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.DoorAccessPrivElement
import z9.om.credholder.CredHolder
import z9.om.credholder.CredHolderPrivBinding
import z9.om.dev.types.Door
import z9.om.evt.EvtSubCode
import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement
import z9.util.Dates

class DoorAccessTransactionTest {

    /**
     * Shared by the door, cred and holder so that all three belong to the same account.
     */
    private val account = Account().apply { unid = 1; enabled = true }

    /**
     * The door's time zone is what turns the UTC times below into local hours for the schedule.
     */
    private fun door() = Door().apply { unid = 10; account = this@DoorAccessTransactionTest.account; enabled = true; timeZone = "America/New_York" }

    private fun cred() = Cred().apply {
        unid = 20
        account = this@DoorAccessTransactionTest.account
        enabled = true
        allowedPrivTypes.door = true
    }

    /** Monday to Friday, 08:00 to 17:00. */
    private fun officeHours() = Sched().apply {
        unid = 30
        elements.add(SchedElement().apply {
            start = Dates.buildSqlTime(8, 0, 0)
            stop = Dates.buildSqlTime(17, 0, 0)
            schedDays.addAll(listOf(SchedDay.MON, SchedDay.TUES, SchedDay.WED, SchedDay.THUR, SchedDay.FRI))
        })
    }

    /**
     * Runs the decision with no prior restrictions and with ALL for effective and expires. The
     * returned grant must be true exactly when no reason was added.
     */
    private fun check(cred: Cred, door: Door, now: DateTime): List<AccessDeniedReason> {
        val reasons = ArrayList<AccessDeniedReason>()
        val granted = DoorAccessTransaction.computeDerivedDoorAccessRestrictions(cred, door, DerivedDoorAccessRestrictions(), now,
            DerivedDoorAccessRestrictions.EffectiveExpiresApplication.ALL, reasons)
        assertEquals(reasons.isEmpty(), granted, "false exactly when a reason is given: $reasons")
        return reasons
    }

    @Test
    fun expiredCredIsRefused() {
        val door = door()
        val cred = cred()
        // Direct door privilege, no schedule (always):
        door.credPrivBindings.add(CredPrivBinding().apply { this.cred = cred; devAsDoorAccessPriv = door })
        val now = DateTime(2024, 6, 3, 12, 0, DateTimeZone.UTC)

        assertTrue(SchedsOrAlways.getAccessGrantedScheds(cred, door, now).always)
        assertEquals(emptyList<AccessDeniedReason>(), check(cred, door, now))

        // The expiry is one day before now, so EXPIRED comes first and maps to
        // ACCESS_DENIED_EXPIRED.
        cred.expires = now.minusDays(1).toDate()
        val reasons = check(cred, door, now)
        assertEquals(AccessDeniedReason.EXPIRED, reasons[0])
        assertEquals(EvtSubCode.ACCESS_DENIED_EXPIRED, AccessDeniedReason.toEvtSubCode(reasons[0]))

        cred.expires = now.plusDays(1).toDate()
        // The expiry is now in the future but effective is an hour ahead, so NOT_EFFECTIVE is the
        // only reason.
        cred.effective = now.plusHours(1).toDate()
        assertEquals(listOf(AccessDeniedReason.NOT_EFFECTIVE), check(cred, door, now))
    }

    @Test
    fun credOutsideItsScheduleIsRefused() {
        val door = door()
        val cred = cred()
        // The holder is given a DoorAccessPriv whose element names the door during office hours:
        val priv = DoorAccessPriv().apply { unid = 40 }
        door.doorAccessPrivElements.add(DoorAccessPrivElement().apply { doorAccessPriv = priv; dev = door; sched = officeHours() })
        val holder = CredHolder().apply { unid = 50; account = this@DoorAccessTransactionTest.account; enabled = true }
        holder.privBindings.add(CredHolderPrivBinding().apply { credHolder = holder; doorAccessPriv = priv })
        cred.credHolder = holder

        val mondayNoon = DateTime(2024, 6, 3, 18, 0, DateTimeZone.UTC) // 14:00 at the door (New York)
        // 30 is the unid of officeHours(), the schedule on the door's privilege element.
        assertEquals(setOf(30), SchedsOrAlways.getAccessGrantedScheds(cred, door, mondayNoon).schedUnids)
        assertEquals(emptyList<AccessDeniedReason>(), check(cred, door, mondayNoon))

        // This is past the 17:00 stop, so the same privilege now yields OUTSIDE_SCHED.
        val mondayEvening = DateTime(2024, 6, 3, 22, 0, DateTimeZone.UTC) // 18:00 at the door
        val reasons = check(cred, door, mondayEvening)
        assertEquals(listOf(AccessDeniedReason.OUTSIDE_SCHED), reasons)
        assertEquals(EvtSubCode.ACCESS_DENIED_OUTSIDE_SCHED, AccessDeniedReason.toEvtSubCode(reasons[0]))

        // 16:00 UTC is noon at the door and inside the hours, but Saturday is not among the
        // schedule's days.
        val saturdayNoon = DateTime(2024, 6, 8, 16, 0, DateTimeZone.UTC)
        assertEquals(listOf(AccessDeniedReason.OUTSIDE_SCHED), check(cred, door, saturdayNoon))

        // Without any privilege for the door, the cred never gets in:
        holder.privBindings.clear()
        // With no binding left, the door has no granting schedule at all, and the decision must
        // give some reason.
        assertTrue(SchedsOrAlways.getAccessGrantedScheds(cred, door, mondayNoon).isNever)
        assertFalse(check(cred, door, mondayNoon).isEmpty())
    }
}
