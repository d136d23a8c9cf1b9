/*
 * Sets or clears a numeric value for the aspect it is built with; a null value clears the aspect.
 */
package z9.db.devstatedelta;

import java.math.BigDecimal;

import z9.om.dev.state.DevAspect;

/** A numeric value for an aspect. */
public class CookedValueDelta extends DevStateDelta {
    private final BigDecimal value;

    public CookedValueDelta(DevAspect devAspect, BigDecimal value) {
        super(devAspect);
        this.value = value;
    }

    @Override
    public String getValueString() {
        // toPlainString avoids exponent notation, so a BigDecimal of 1E+3 is stored as "1000"
        // rather than "1E+3".
        return value == null ? null : value.toPlainString();
    }
}
