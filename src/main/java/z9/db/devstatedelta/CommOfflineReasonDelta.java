/*
 * Sets or clears why a device's communication is offline. The value is stored as the enum
 * constant's name, and null clears the aspect.
 */
package z9.db.devstatedelta;

import z9.om.dev.state.DevAspect;
import z9.om.dev.state.CommOfflineReason;

/** The COMM_OFFLINE_REASON aspect. */
public class CommOfflineReasonDelta extends DevStateDelta {
    private final CommOfflineReason value;

    public CommOfflineReasonDelta(CommOfflineReason value) {
        super(DevAspect.COMM_OFFLINE_REASON);
        this.value = value;
    }

    @Override
    public String getValueString() {
        return value == null ? null : value.name();
    }
}
