/*
 * Platforms a device can belong to, stored by name in Dev.
 */
package z9.om.dev;

/** Hardware or credential platform a device or licence belongs to. */
public enum DevPlatform {
    Z9_LOCK,
    PKOC,
    ALIRO
}
