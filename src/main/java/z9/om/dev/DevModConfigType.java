/*
 * Kinds of model-specific configuration, stored by name in DevModConfig.type.
 */
package z9.om.dev;

/** Kind of model-specific device configuration. */
public enum DevModConfigType {
    DOOR_Z9_LOCK
}
