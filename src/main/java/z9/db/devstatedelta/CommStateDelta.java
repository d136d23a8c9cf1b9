/*
 * Sets or clears a device's comm state. The value is stored as the enum constant's name, and null
 * clears the aspect.
 */
package z9.db.devstatedelta;

import z9.om.dev.state.DevAspect;
import z9.om.dev.state.CommState;

/** The COMM_STATE aspect. */
public class CommStateDelta extends DevStateDelta {
    private final CommState value;

    public CommStateDelta(CommState value) {
        super(DevAspect.COMM_STATE);
        this.value = value;
    }

    @Override
    public String getValueString() {
        return value == null ? null : value.name();
    }
}
