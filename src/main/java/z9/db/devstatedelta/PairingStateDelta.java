/*
 * Sets or clears a device's pairing state. The value is stored as the enum constant's name, and
 * null clears the aspect.
 */
package z9.db.devstatedelta;

import z9.om.dev.state.DevAspect;
import z9.om.dev.state.PairingState;

/** The PAIRING_STATE aspect. */
public class PairingStateDelta extends DevStateDelta {
    private final PairingState value;

    public PairingStateDelta(PairingState value) {
        super(DevAspect.PAIRING_STATE);
        this.value = value;
    }

    @Override
    public String getValueString() {
        return value == null ? null : value.name();
    }
}
