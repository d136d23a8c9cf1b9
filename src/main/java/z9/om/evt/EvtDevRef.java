/*
 * Captures a device's unid and name at construction, so an event or state record keeps them after
 * the device changes.
 */
package z9.om.evt;

import javax.persistence.Embeddable;

import z9.om.dev.Dev;

/** A device, as an event or a state record refers to it. */
@Embeddable
public class EvtDevRef extends EvtObjRef {

    private static final long serialVersionUID = 1L;

    /**
     * No-argument constructor used by JPA when it loads the embedded columns.
     */
    protected EvtDevRef() {
    }

    public EvtDevRef(Dev dev) {
        super(dev.getUnid(), dev.getName());
    }

    @Override
    protected String typeName() {
        return "Dev";
    }
}
