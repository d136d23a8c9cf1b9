/*
 * Web server settings bound from JSON; the primitives default to 0 and false when omitted, so an
 * empty object means the driver's default port over plain HTTP.
 */
package z9.config;

/** The web server of a driver: port (0 for the driver's default), and HTTPS with its keystore. */
public class WebServerConfig {
    private int listenPort;
    private boolean useHttps;
    /**
     * Non-null from the start, but its path and password stay null until the JSON sets them.
     */
    private KeystoreConfig keystoreConfig = new KeystoreConfig();

    public int getListenPort() {
        return listenPort;
    }

    public void setListenPort(int listenPort) {
        this.listenPort = listenPort;
    }

    public boolean isUseHttps() {
        return useHttps;
    }

    public void setUseHttps(boolean useHttps) {
        this.useHttps = useHttps;
    }

    public KeystoreConfig getKeystoreConfig() {
        return keystoreConfig;
    }

    public void setKeystoreConfig(KeystoreConfig keystoreConfig) {
        this.keystoreConfig = keystoreConfig;
    }
}
