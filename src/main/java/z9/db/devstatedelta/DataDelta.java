/*
 * Sets or clears a text value for the aspect it is built with, storing the text exactly as given.
 */
package z9.db.devstatedelta;

import z9.om.dev.state.DevAspect;

/** A text value for an aspect. */
public class DataDelta extends DevStateDelta {
    private final String data;

    public DataDelta(DevAspect devAspect, String data) {
        super(devAspect);
        this.data = data;
    }

    @Override
    public String getValueString() {
        return data;
    }
}
