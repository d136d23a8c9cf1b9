/*
 * Aspects tracked per device, stored by name with a text value in DevAspectState.
 */
package z9.om.dev.state;

/** One aspect of a device's state; the latest value of each is kept per device. */
public enum DevAspect {
    SOFTWARE_VERSION,
    BATTERY_LEVEL,
    BATTERY_STATE,
    SERIAL_NUMBER,
    LAST_COMM,
    COMM_STATE,
    COMM_OFFLINE_REASON,
    COMM_ENCRYPTION_STATE,
    PAIRING_STATE
}
