package z9.platform.z9security;

/**
 * The software update file validator factory a platform names in its {@code DevPlatformInfo}.
 * Nothing in this program validates update files yet, so it has no members beyond its
 * constructor.
 */
public class Z9SoftwareUpdateFileValidatorFactory {
}
