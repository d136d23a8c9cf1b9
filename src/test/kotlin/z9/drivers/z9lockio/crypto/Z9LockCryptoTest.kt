/*
 * Pairs a door with a lock the same way a public key exchange does. The lock's public key is
 * stored in the database and referenced from the door's config. The server then derives the door's
 * secret key from that key and its own keystore identity. The lock derives the same key from its
 * own key pair and the server certificate's public key. The test checks that both sides get the
 * same key, and that data encrypted on either side decrypts on the other, also inside a larger
 * buffer. A key from another pairing fails the authentication tag check.
 */
package z9.drivers.z9lockio.crypto

import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import javax.crypto.AEADBadTagException
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import z9.config.IdentityConfig
import z9.config.KeystoreConfig
import z9.db.DbFacade
import z9.om.Account
import z9.om.cred.encryptionkeys.EncryptionKey
import z9.om.cred.encryptionkeys.EncryptionKeyRef
import z9.om.dev.types.Door
import z9.util.KeystoreUtil

class Z9LockCryptoTest {
    /**
     * JUnit makes a fresh directory for each test, and the keystore, certificate and H2 files all
     * live in it.
     */
    @TempDir
    lateinit var dir: Path

    private val crypto = Z9LockCrypto()

    @Test
    fun pairedDoorKeyMatchesTheLocksAndDecryptsBothWays() {
        // The keystore path and password are used by both KeystoreUtil and identityConfig, so the
        // server key and the certificate come from the same identity.
        val keystoreConfig = KeystoreConfig().apply { keystore = dir.resolve("identity.p12").toString(); keystorePassword = "changeit" }
        KeystoreUtil.generateKeystoreIfMissing(keystoreConfig)
        val identityConfig = IdentityConfig().apply { this.keystoreConfig = keystoreConfig }

        // The lock's own P-256 key pair, and the server's public key as the lock learns it.
        val lockKeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val crt = dir.resolve("identity.crt").toFile()
        // The certificate is written as a file so the lock side can read the server public key the
        // same way a lock would learn it.
        KeystoreUtil.extractCrtFile(keystoreConfig.keystore, keystoreConfig.keystorePassword, crt)
        val serverPublicKey = KeystoreUtil.getPublicKeyFromCrtPem(crt)

        // File-based H2, so the commit from the first session is seen by the second.
        val db = DbFacade("jdbc:h2:" + dir.resolve("db").toAbsolutePath())
        try {
            // Pair a door as the publisher does on the lock's public key exchange:
            val doorUnid = db.openSession().let { session ->
                try {
                    // Saving needs an active transaction, which is committed at the end of this
                    // block.
                    DbFacade.beginTransactionIfNotActive(session)
                    val account = Account().apply { name = "A"; enabled = true }.also { session.save(it) }
                    val door = Door().apply { name = "Front"; this.account = account }.also { session.save(it) }
                    // The lock sends its key as 65 uncompressed point bytes:
                    val lockPublicKey = crypto.decodePublicKey(crypto.encodePublicKey(lockKeyPair.public as java.security.interfaces.ECPublicKey))
                    val keyIdentifier = UUID.randomUUID().toString()
                    session.save(EncryptionKey().apply {
                        // The lock's key is stored as X.509-encoded bytes under a random
                        // keyIdentifier; size 256 is the curve's bit size.
                        algorithm = "PUBLIC_EC"; this.keyIdentifier = keyIdentifier; size = 256; bytes = lockPublicKey.encoded; this.account = account
                    })
                    val ref = EncryptionKeyRef().apply {
                        // The ref points at the stored key through the same keyIdentifier and
                        // algorithm, with "DB" as its keystore.
                        algorithm = "PUBLIC_EC"; this.keyIdentifier = keyIdentifier; size = 256; keystoreIdentifier = "DB"; this.account = account
                    }.also { session.save(it) }
                    // The door reaches the lock key only through this ref, so getLockSecretKey
                    // depends on it.
                    door.doorConfig.encryptionKeyRef = ref
                    session.update(door)
                    // Commits before the session closes, so the door read later has its ref.
                    DbFacade.flushAndCommitIfTransactionActive(session)
                    door.unid
                } finally {
                    db.closeSession(session)
                }
            }

            val serverKey = db.openSession().let { session ->
                try {
                    // The door is loaded again in a new session, so the derivation reads only what
                    // was stored.
                    crypto.getLockSecretKey(session.get(Door::class.java, doorUnid) as Door, db, session, identityConfig)
                } finally {
                    db.closeSession(session)
                }
            }

            // The lock side uses its private key with the server's public key; order = true is the
            // hashing order that the server side uses.
            val lockKeyBytes = crypto.deriveSecretKeyBytes(lockKeyPair, serverPublicKey, order = true)
            // Agreement is checked on the raw key bytes, not only by decrypting.
            assertArrayEquals(lockKeyBytes, serverKey.encoded)
            // The order matters: hashing the keys the other way round gives another key.
            assertFalse(lockKeyBytes.contentEquals(crypto.deriveSecretKeyBytes(lockKeyPair, serverPublicKey, order = false)))

            val lockKey = crypto.secretKeyFromBytes(lockKeyBytes)
            val toLock = "config for the lock".toByteArray()
            // Server-to-lock direction: encrypted with the server's key, decrypted with a key
            // rebuilt from the lock's bytes.
            assertArrayEquals(toLock, crypto.decrypt(crypto.encrypt(toLock, serverKey), lockKey))
            val fromLock = "event batch".toByteArray()
            // Two bytes before and one after the ciphertext, so the decrypt is given offset 2 and
            // length size − 3.
            val framed = byteArrayOf(9, 9) + crypto.encrypt(fromLock, lockKey) + byteArrayOf(7)
            assertArrayEquals(fromLock, crypto.decrypt(framed, 2, framed.size - 3, serverKey))

            // A key of another pairing does not open it:
            assertThrows(AEADBadTagException::class.java) { crypto.decrypt(crypto.encrypt(toLock, crypto.generateSecretKey()), serverKey) }
        } finally {
            // Closing the database releases the H2 file in the temp directory.
            db.close()
        }
    }
}
