/*
 * Base of the device state deltas. Each subclass either fixes its aspect or receives one, and
 * turns its value into the stored string, where null means the aspect is cleared.
 */
package z9.db.devstatedelta;

import z9.om.dev.state.DevAspect;

/** A new value for one aspect of a device's state; a null value clears the aspect. */
public abstract class DevStateDelta {
    private final DevAspect devAspect;

    protected DevStateDelta(DevAspect devAspect) {
        this.devAspect = devAspect;
    }

    public DevAspect getDevAspect() {
        return devAspect;
    }

    /** The value as stored, or null. */
    public abstract String getValueString();

    @Override
    public String toString() {
        // A clearing delta prints with "null" after the "=", because string concatenation renders
        // a null value that way.
        return devAspect + "=" + getValueString();
    }
}
