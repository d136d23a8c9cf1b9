/*
 * Checks that a schedule fits what device hardware can hold, and throws
 * UnconvertableDomainObjectException when it does not. Only an enabled custom cycle fails the
 * check.
 */
package z9.drivers;

import z9.om.sched.Sched;
import z9.om.sched.SchedElement;

/** What schedules hardware can hold. */
public final class SchedHardwareSupport {

    private SchedHardwareSupport() {
    }

    /**
     * Devices hold only basic weekly schedules: every element repeats each week on its days.
     * Throws when an element uses a custom cycle.
     */
    public static void requireBasicWeeklySched(Sched sched) throws UnconvertableDomainObjectException {
        for (SchedElement e : sched.getElements()) {
            // A custom cycle whose enabled flag is false or null passes, because
            // Boolean.TRUE.equals treats null as not enabled.
            if (e.getCustomCycle() != null && Boolean.TRUE.equals(e.getCustomCycle().getEnabled())) {
                throw new UnconvertableDomainObjectException("Not a basic weekly Sched: an element has a custom cycle");
            }
        }
    }
}
