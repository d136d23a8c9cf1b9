/*
 * Each implementation supplies the DevPlatformInfo of the platform that its class name encodes.
 */
package z9.platform;

/**
 * Holds one platform's {@link DevPlatformInfo}. {@link DevPlatformMgr} finds the holder of a
 * platform by reflection under a name built from the platform, and creates it with its no-arg
 * constructor.
 */
public interface DevPlatformInfoHolder {

    DevPlatformInfo getInstance();
}
