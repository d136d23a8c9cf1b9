/*
 * Adds a schedule and a door mode type to a templated policy. Its rows share the templatedPolicy
 * table and are told apart by the policyClass value SCHEDULED_DOOR_MODE.
 */
package z9.om.policy.templated;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;

import z9.om.dev.types.DoorModeType;
import z9.om.policy.PolicyTemplateType;
import z9.om.sched.Sched;

/** Puts doors in doorModeType while sched is active (or per level, for a multi-level sched). */
@Entity
@DiscriminatorValue("SCHEDULED_DOOR_MODE")
public class ScheduledDoorModePolicy extends TemplatedPolicy {

    @ManyToOne
    private Sched sched;

    @Enumerated(EnumType.STRING)
    private DoorModeType doorModeType;

    /**
     * Fixes type to SCHEDULED_DOOR_MODE at construction. The no-argument constructor that JPA uses
     * therefore also yields a type that matches the subclass.
     */
    public ScheduledDoorModePolicy() {
        super(PolicyTemplateType.SCHEDULED_DOOR_MODE);
    }

    public Sched getSched() {
        return sched;
    }

    public void setSched(Sched sched) {
        this.sched = sched;
    }

    public DoorModeType getDoorModeType() {
        return doorModeType;
    }

    public void setDoorModeType(DoorModeType doorModeType) {
        this.doorModeType = doorModeType;
    }
}
