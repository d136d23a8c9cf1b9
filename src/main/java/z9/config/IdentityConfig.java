/*
 * Wraps the keystore settings of the server's identity, with defaults so that a config without a
 * keystoreConfig member still names a keystore file and password.
 */
package z9.config;

/**
 * The server's identity: the keystore holding its EC key pair under the alias "mykey".
 * A default instance (no identity config given) points at "identity.jks" in the working
 * directory, which is created on start if missing.
 */
public class IdentityConfig {

    /**
     * Built per instance, so no two configs share one mutable KeystoreConfig; a keystoreConfig in
     * the JSON replaces this object whole, so both defaults are lost even if only one member is
     * given.
     */
    private KeystoreConfig keystoreConfig = defaultKeystoreConfig();

    public IdentityConfig() {
    }

    private static KeystoreConfig defaultKeystoreConfig() {
        KeystoreConfig keystoreConfig = new KeystoreConfig();
        keystoreConfig.setKeystore("identity.jks");
        keystoreConfig.setKeystorePassword("changeit");
        return keystoreConfig;
    }

    public KeystoreConfig getKeystoreConfig() {
        return keystoreConfig;
    }

    public void setKeystoreConfig(KeystoreConfig keystoreConfig) {
        this.keystoreConfig = keystoreConfig;
    }
}
