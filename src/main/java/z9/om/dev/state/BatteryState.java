/*
 * Battery conditions, from normal through low and critical to failed.
 */
package z9.om.dev.state;

/** Battery condition of a device, as reported by its battery events. */
public enum BatteryState {
    OK,
    LOW,
    CRITICAL,
    FAIL
}
