/*
 * Has one constant, so a reason of this type is either UNPAIRED or null.
 */
package z9.om.dev.state;

/** Why a device is offline. */
public enum CommOfflineReason {
    UNPAIRED
}
