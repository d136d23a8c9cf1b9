/*
 * Stored by constant name in MobileDevice.os, so renaming a constant breaks stored rows.
 */
package z9.om.mobile;

/** Operating system of a mobile device. */
public enum MobileOS {
    ANDROID,
    IOS
}
