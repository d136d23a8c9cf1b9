/*
 * Single-field bean whose path stays null when the JSON leaves it out; DaemonConfig always starts
 * with one.
 */
package z9.config;

/** Where software update files are kept. */
public class SoftwareUpdateConfig {
    private String softwareUpdatePath;

    public String getSoftwareUpdatePath() {
        return softwareUpdatePath;
    }

    public void setSoftwareUpdatePath(String softwareUpdatePath) {
        this.softwareUpdatePath = softwareUpdatePath;
    }
}
