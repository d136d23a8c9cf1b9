/*
 * Constants naming the product and its version; the class is never instantiated.
 */
package z9.presentation;

/** This server's product name and software version. */
public final class SoftwareVersion {

    public static final String PRODUCT = "Mobile Credential Cloud API";

    public static final String VERSION = "1.0";

    private SoftwareVersion() {
    }
}
