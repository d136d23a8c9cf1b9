/*
 * Names the ways a cred can be refused at a door, as
 * DoorAccessTransaction.computeDerivedDoorAccessRestrictions records them, and maps each reason to
 * the event sub-code that reports it.
 */
package z9.drivers.access;

import z9.om.evt.EvtSubCode;

/** Why a cred may not pass a door at a given time. */
public enum AccessDeniedReason {
    /** The cred, its holder, or the account of either is disabled. */
    INACTIVE,
    /** The cred's effective date is still to come. */
    NOT_EFFECTIVE,
    /** The cred's expiry date has passed. */
    EXPIRED,
    /** Neither the cred nor its holder has a privilege for the door. */
    NO_PRIV,
    /** The privileges for the door are all outside their schedules at that time. */
    OUTSIDE_SCHED;

    /** The event sub-code that reports the reason; null when none fits. */
    public static EvtSubCode toEvtSubCode(AccessDeniedReason reason) {
        // A switch on a null enum throws NullPointerException, so a null reason is answered before
        // the switch.
        if (reason == null) {
            return null;
        }
        switch (reason) {
            case INACTIVE:
                return EvtSubCode.ACCESS_DENIED_INACTIVE;
            case NOT_EFFECTIVE:
                return EvtSubCode.ACCESS_DENIED_NOT_EFFECTIVE;
            case EXPIRED:
                return EvtSubCode.ACCESS_DENIED_EXPIRED;
            case OUTSIDE_SCHED:
                return EvtSubCode.ACCESS_DENIED_OUTSIDE_SCHED;
            // NO_PRIV has no case of its own and lands here, so it also yields null.
            default:
                return null;
        }
    }
}
