/*
 * Sets or clears a device's battery state. The value is stored as the enum constant's name, and a
 * null state gives null, which clears the aspect.
 */
package z9.db.devstatedelta;

import z9.om.dev.state.DevAspect;
import z9.om.dev.state.BatteryState;

/** The BATTERY_STATE aspect. */
public class BatteryStateDelta extends DevStateDelta {
    private final BatteryState value;

    public BatteryStateDelta(BatteryState value) {
        super(DevAspect.BATTERY_STATE);
        this.value = value;
    }

    @Override
    public String getValueString() {
        return value == null ? null : value.name();
    }
}
