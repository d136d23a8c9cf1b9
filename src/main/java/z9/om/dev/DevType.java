/*
 * Device kinds, stored by name; Door and Controller each fix one.
 */
package z9.om.dev;

/** Kind of device. */
public enum DevType {
    DOOR,
    IO_CONTROLLER
}
