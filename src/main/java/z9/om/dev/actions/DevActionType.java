/*
 * Device actions: momentary unlock, door mode change, and masking, unmasking or resetting the
 * masking of forced and held alarms.
 */
package z9.om.dev.actions;

/** Action a device can be asked to perform. */
public enum DevActionType {
    DOOR_MODE_CHANGE,
    DOOR_MOMENTARY_UNLOCK,
    DOOR_FORCED_MASK,
    DOOR_FORCED_UNMASK,
    DOOR_FORCED_MASKING_RESET,
    DOOR_HELD_MASK,
    DOOR_HELD_UNMASK,
    DOOR_HELD_MASKING_RESET
}
