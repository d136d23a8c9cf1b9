/*
 * Stored by constant name in the door config, so renaming a constant changes what stored rows
 * hold.
 */
package z9.drivers.z9lockio.om;

/** Lock function of a Z9 Lock. */
public enum Z9LockFunction {
    NONE,
    OFFICE,
    APARTMENT,
    CLASSROOM,
    PRIVACY
}
