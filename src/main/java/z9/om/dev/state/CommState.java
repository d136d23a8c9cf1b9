/*
 * Two-valued communication state: ONLINE or OFFLINE.
 */
package z9.om.dev.state;

/** Whether a device is communicating. */
public enum CommState {
    ONLINE,
    OFFLINE
}
