/*
 * Enum of device models, each optionally pointing to the model it refines. Walking getParentDevMod
 * until null gives the chain: any of the five variants after DOOR_Z9_LOCK reaches DOOR_Z9_LOCK in
 * one step and the first constant in two. Parents must be declared above their children, since
 * Java forbids a constant from referring to a later one.
 */
package z9.om.dev;

/** Device model. A model may name the model it is a variant of as its parentDevMod. */
public enum DevMod {
    HID_ATRIUM_Z9_LOCK(null),
    DOOR_Z9_LOCK(HID_ATRIUM_Z9_LOCK),
    DOOR_Z9_LOCK_HAGER(DOOR_Z9_LOCK),
    DOOR_Z9_LOCK_HAGER_EQ34(DOOR_Z9_LOCK),
    DOOR_Z9_LOCK_HAGER_EQ38E(DOOR_Z9_LOCK),
    DOOR_Z9_LOCK_HAGER_EQ38S(DOOR_Z9_LOCK),
    DOOR_Z9_LOCK_HAGER_EQ45(DOOR_Z9_LOCK),
    DOOR_Z9IO_DIRECT(null),
    IO_CONTROLLER_Z9_LOCK_PLACEHOLDER(null);

    private final DevMod parentDevMod;

    DevMod(DevMod parentDevMod) {
        this.parentDevMod = parentDevMod;
    }

    /** The model this one is a variant of, or null. */
    public DevMod getParentDevMod() {
        return parentDevMod;
    }
}
