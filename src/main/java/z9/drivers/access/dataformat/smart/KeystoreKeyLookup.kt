/*
 * Loads a keystore file once and hands out its private keys, and key pairs built from their
 * certificates, by the credId alias.
 */
package z9.drivers.access.dataformat.smart

import java.io.File
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import z9.config.KeystoreConfig

/**
 * Finds keys in the keystore described by a [KeystoreConfig]. The keystore is read once, when
 * the lookup is made; its entries are opened with the keystore password.
 *
 * A key is found by its alias, credId. credClass is not part of the alias in a keystore.
 */
class KeystoreKeyLookup(keystoreConfig: KeystoreConfig) {

    /**
     * Kept as a CharArray because the same password opens both the keystore and every key entry.
     */
    private val password: CharArray = keystoreConfig.keystorePassword.toCharArray()

    /**
     * KeyStore.getInstance(File, char[]) detects the keystore type and loads it at construction,
     * throwing if the file cannot be read or the password fails.
     */
    private val keyStore: KeyStore = KeyStore.getInstance(File(keystoreConfig.keystore), password)

    /**
     * The private key stored under the alias credId, or null if there is no key entry under it.
     */
    fun lookupPrivateKey(credClass: String?, credId: String): PrivateKey? {
        // getKey returns null for a missing alias or a certificate-only entry; a secret key is not
        // a PrivateKey, so it also gives null.
        return keyStore.getKey(credId, password) as? PrivateKey
    }

    /**
     * The private key stored under the alias credId with the public key of its certificate, or
     * null if there is no key entry with a certificate under it.
     */
    fun lookupKeyPair(credClass: String?, credId: String): KeyPair? {
        val privateKey = lookupPrivateKey(credClass, credId) ?: return null
        val certificate = keyStore.getCertificate(credId) ?: return null
        return KeyPair(certificate.publicKey, privateKey)
    }
}
