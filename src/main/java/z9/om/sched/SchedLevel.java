/*
 * Embeds the door mode type for one level of a multi-level schedule, stored as the value part of a
 * row in Sched's level mappings.
 */
package z9.om.sched;

import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import z9.om.dev.types.DoorModeType;

/** What one level of a multi-level schedule means. */
@Embeddable
public class SchedLevel {

    /**
     * Stored by constant name, so renaming a DoorModeType constant breaks stored mappings.
     */
    @Enumerated(EnumType.STRING)
    private DoorModeType doorModeType;

    public DoorModeType getDoorModeType() {
        return doorModeType;
    }

    public void setDoorModeType(DoorModeType doorModeType) {
        this.doorModeType = doorModeType;
    }
}
