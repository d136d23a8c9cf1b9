/*
 * Embeds in a schedule element a single flag that says whether a custom repeat cycle is on.
 */
package z9.om.sched;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/** A repeat cycle other than the week. */
@Embeddable
public class CustomCycle {

    /**
     * Boxed, so it can be null as well as true or false. The column is renamed to
     * customCycleEnabled in the embedding table.
     */
    @Column(name = "customCycleEnabled")
    private Boolean enabled;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
