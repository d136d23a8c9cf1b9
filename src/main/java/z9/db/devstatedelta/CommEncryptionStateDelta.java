/*
 * Sets or clears a device's comm encryption state. The value is stored as the enum constant's
 * name, and a null state gives null, which clears the aspect.
 */
package z9.db.devstatedelta;

import z9.om.dev.state.DevAspect;
import z9.om.dev.state.CommEncryptionState;

/** The COMM_ENCRYPTION_STATE aspect. */
public class CommEncryptionStateDelta extends DevStateDelta {
    private final CommEncryptionState value;

    public CommEncryptionStateDelta(CommEncryptionState value) {
        super(DevAspect.COMM_ENCRYPTION_STATE);
        this.value = value;
    }

    @Override
    public String getValueString() {
        return value == null ? null : value.name();
    }
}
