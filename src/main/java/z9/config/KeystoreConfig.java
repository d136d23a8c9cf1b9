/*
 * Plain bean filled through its setters; every reader must allow either value to be null.
 */
package z9.config;

/**
 * Where a keystore file lives and the password that opens it (and its key entries).
 * Read from the JSON config; a member left out of the JSON stays null.
 */
public class KeystoreConfig {

    // Path of the keystore file
    private String keystore;

    // Password of the keystore, also used for the key entries in it
    private String keystorePassword;

    /**
     * The no-argument constructor lets Jackson create the object before calling the setters.
     */
    public KeystoreConfig() {
    }

    public String getKeystore() {
        return keystore;
    }

    public void setKeystore(String keystore) {
        this.keystore = keystore;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }
}
