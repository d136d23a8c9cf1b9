/*
 * One element of the event policy list of Z9LockDoorDevModConfig. It holds an event code, stored
 * by enum name, with its Z9LockEvtDelta flattened into the same collection-table row. Both fields
 * stay null until set.
 */
package z9.drivers.z9lockio.om;

import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import z9.om.evt.EvtCodeAndSubCode;

/** The treatment (evtDelta) of one event code by a Z9 Lock. */
@Embeddable
public class Z9LockEvtPolicy {

    @Enumerated(EnumType.STRING)
    private EvtCodeAndSubCode evtCodeAndSubCode;

    @Embedded
    private Z9LockEvtDelta evtDelta;

    public EvtCodeAndSubCode getEvtCodeAndSubCode() {
        return evtCodeAndSubCode;
    }

    public void setEvtCodeAndSubCode(EvtCodeAndSubCode evtCodeAndSubCode) {
        this.evtCodeAndSubCode = evtCodeAndSubCode;
    }

    public Z9LockEvtDelta getEvtDelta() {
        return evtDelta;
    }

    public void setEvtDelta(Z9LockEvtDelta evtDelta) {
        this.evtDelta = evtDelta;
    }
}
