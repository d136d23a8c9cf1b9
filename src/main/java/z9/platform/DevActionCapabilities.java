/*
 * Holds a fixed set of device action types given at construction and hands out a read-only view of
 * it.
 */
package z9.platform;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import z9.om.dev.actions.DevActionType;

/** The device actions a platform's devices can perform. */
public class DevActionCapabilities {

    /**
     * An EnumSet, so duplicate arguments collapse and iteration follows DevActionType's
     * declaration order.
     */
    private final Set<DevActionType> devActionTypes = EnumSet.noneOf(DevActionType.class);

    public DevActionCapabilities(DevActionType... devActionTypes) {
        Collections.addAll(this.devActionTypes, devActionTypes);
    }

    public Set<DevActionType> getDevActionTypes() {
        return Collections.unmodifiableSet(devActionTypes);
    }
}
