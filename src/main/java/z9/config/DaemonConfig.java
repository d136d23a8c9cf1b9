/*
 * Holds the daemon's settings as Jackson binds them from the config file, with one JSON member per
 * getter and setter pair. A member the JSON leaves out keeps the initial value given here.
 * Z9Daemon reads dbUrl and rebrandingFolder itself at start, and the nested objects carry the
 * identity keystore, the cloud API driver's web server and threads, and the software update path.
 */
package z9.config;

/** The daemon's configuration, read from one JSON file. */
public class DaemonConfig {
    /** JDBC URL of the embedded database, e.g. "jdbc:h2:./data/z9". */
    private String dbUrl;
    /**
     * Null unless the JSON gives it; unlike softwareUpdateConfig, nothing here fills in a default
     * object.
     */
    private IdentityConfig identityConfig;
    /**
     * Null unless the JSON has this member.
     */
    private MobileCredCloudApiPublisherConfig mobileCredCloudApiPublisherConfig;
    /**
     * Starts non-null, so a config without this member still yields an object whose path is null;
     * an explicit JSON null replaces it with null.
     */
    private SoftwareUpdateConfig softwareUpdateConfig = new SoftwareUpdateConfig();
    /** File the SMS stand-in appends each message to, one line per message. */
    private String smsOutboxFile = "sms-outbox.txt";
    /** Folder holding one zip file per rebranding code, named code.zip. */
    private String rebrandingFolder = "rebranding";

    public String getDbUrl() {
        return dbUrl;
    }

    public void setDbUrl(String dbUrl) {
        this.dbUrl = dbUrl;
    }

    public IdentityConfig getIdentityConfig() {
        return identityConfig;
    }

    public void setIdentityConfig(IdentityConfig identityConfig) {
        this.identityConfig = identityConfig;
    }

    public MobileCredCloudApiPublisherConfig getMobileCredCloudApiPublisherConfig() {
        return mobileCredCloudApiPublisherConfig;
    }

    public void setMobileCredCloudApiPublisherConfig(MobileCredCloudApiPublisherConfig mobileCredCloudApiPublisherConfig) {
        this.mobileCredCloudApiPublisherConfig = mobileCredCloudApiPublisherConfig;
    }

    public SoftwareUpdateConfig getSoftwareUpdateConfig() {
        return softwareUpdateConfig;
    }

    public void setSoftwareUpdateConfig(SoftwareUpdateConfig softwareUpdateConfig) {
        this.softwareUpdateConfig = softwareUpdateConfig;
    }

    public String getSmsOutboxFile() {
        return smsOutboxFile;
    }

    public void setSmsOutboxFile(String smsOutboxFile) {
        this.smsOutboxFile = smsOutboxFile;
    }

    public String getRebrandingFolder() {
        return rebrandingFolder;
    }

    public void setRebrandingFolder(String rebrandingFolder) {
        this.rebrandingFolder = rebrandingFolder;
    }
}
