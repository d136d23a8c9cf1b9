/*
 * Stored by name in schedElement_schedDay, so renaming a constant breaks stored rows.
 */
package z9.om.sched;

/** Day of the week a schedule element applies to. */
public enum SchedDay {
    MON,
    TUES,
    WED,
    THUR,
    FRI,
    SAT,
    SUN
}
