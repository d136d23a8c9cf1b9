/*
 * An embeddable pair of flags, stored as columns suppressEvt and priorityEvt of the row that
 * embeds it. Both start false, so a new delta neither suppresses an event nor marks it priority.
 */
package z9.drivers.z9lockio.om;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/** How a Z9 Lock treats one event code: suppress it, or report it as priority. */
@Embeddable
public class Z9LockEvtDelta {

    @Column(name = "suppressEvt")
    private boolean suppress;

    @Column(name = "priorityEvt")
    private boolean priority;

    public boolean isSuppress() {
        return suppress;
    }

    public void setSuppress(boolean suppress) {
        this.suppress = suppress;
    }

    public boolean isPriority() {
        return priority;
    }

    public void setPriority(boolean priority) {
        this.priority = priority;
    }
}
