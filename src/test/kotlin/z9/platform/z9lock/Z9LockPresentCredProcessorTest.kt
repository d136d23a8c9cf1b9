/*
 * Tests the lock present-cred processor from start to finish, using a file-backed H2 database and
 * a freshly generated keystore. Each test calls store to save an account, a cred with its holder,
 * a door paired with a new lock key pair and a door with no key. Then presentedCred builds the
 * bytes a phone would send: an inner bundle, encrypted with a key derived from the lock's private
 * key and the keystore identity's public key, wrapped in an opaque outer bundle. The processor
 * runs in one transaction against a door reloaded in that session, and the test checks the
 * result's bits and refs.
 */
package z9.platform.z9lock

import java.nio.file.Path
import z9.db.tx
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import org.hibernate.Session
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import z9.config.DaemonConfig
import z9.config.IdentityConfig
import z9.config.KeystoreConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.DriverCoordinator
import z9.drivers.access.dataformat.smart.KeystoreKeyLookup
import z9.drivers.diagnostics.HealthCheckHandler
import z9.drivers.z9lockio.crypto.Z9LockCrypto
import z9.drivers.z9lockio.protocol.LockBundleHeader
import z9.drivers.z9lockio.protocol.LockCred
import z9.drivers.z9lockio.protocol.LockCredAuthorization
import z9.drivers.z9lockio.protocol.LockIdentificationType
import z9.drivers.z9lockio.protocol.LockOpaqueContent
import z9.drivers.z9lockio.protocol.LockPacket
import z9.drivers.z9lockio.protocol.LockPacketContent
import z9.om.Account
import z9.om.cred.Cred
import z9.om.cred.CredTechnology
import z9.om.cred.encryptionkeys.EncryptionKey
import z9.om.cred.encryptionkeys.EncryptionKeyRef
import z9.om.credholder.CredHolder
import z9.om.dev.DevPlatform
import z9.om.dev.actions.PresentCredDevActionParams
import z9.om.dev.types.Door
import z9.platform.DevPlatformMgr
import z9.protocol_kotlin.BasicSerializer
import z9.util.KeystoreUtil
import z9.webserver.rebranding.RebrandingPackageMgr

/**
 * The unsigned array types used for credBytes and the packet byte fields need this opt-in.
 */
@OptIn(ExperimentalUnsignedTypes::class)
class Z9LockPresentCredProcessorTest {
    /**
     * JUnit gives each test a new temporary directory, so the database file and keystore never
     * carry over from one test to the next.
     */
    @TempDir
    lateinit var dir: Path
    lateinit var db: DbFacade
    lateinit var keystoreConfig: KeystoreConfig
    lateinit var daemonGlobals: Z9DaemonGlobals

    private val crypto = Z9LockCrypto()
    private val credBytes = ubyteArrayOf(0xA5u, 0x5Au, 0xF0u, 0x18u)

    @BeforeEach
    fun open() {
        // This URL goes both to DbFacade and to DaemonConfig below, so the facade and the globals
        // name the same database.
        val dbUrl = "jdbc:h2:" + dir.resolve("db").toAbsolutePath()
        db = DbFacade(dbUrl)
        keystoreConfig = KeystoreConfig().apply {
            keystore = dir.resolve("identity.p12").toString()
            keystorePassword = "changeit"
        }
        // presentedCred reads the identity key pair from this keystore file, so the file must be
        // in place before any test builds a credential.
        KeystoreUtil.generateKeystoreIfMissing(keystoreConfig)
        val daemonConfig = DaemonConfig().apply {
            this.dbUrl = dbUrl
            // The label is needed because inside IdentityConfig().apply the bare name
            // keystoreConfig would mean the receiver's own property, which would then be assigned
            // to itself.
            identityConfig = IdentityConfig().apply { keystoreConfig = this@Z9LockPresentCredProcessorTest.keystoreConfig }
        }
        daemonGlobals = Z9DaemonGlobals(daemonConfig, db, DriverCoordinator(null), HealthCheckHandler(db),
            RebrandingPackageMgr(dir.toFile()), null, null)
    }

    @AfterEach
    fun close() = db.close()

    /**
     * Runs block in a transaction of db and returns its value; the tests use it both to save rows
     * and to run the processor.
     */
    private fun <T> tx(block: (Session) -> T): T = db.tx(block)

    /**
     * Carries the saved entities out of the store transaction; later tests reload them by unid in
     * a new session. lockKeyPair keeps the private half, which nothing in the database holds.
     */
    private class Stored(val door: Door, val unpairedDoor: Door, val cred: Cred, val credHolder: CredHolder, val lockKeyPair: KeyPair)

    /** A door paired the way onLockPublicKeyExchange pairs it, an unpaired door, and a cred with its holder. */
    private fun store(): Stored = tx { session ->
        val account = Account().apply { name = "Acme" }.also { session.save(it) }
        val credHolder = CredHolder().apply { name = "Alice"; this.account = account }.also { session.save(it) }
        val cred = Cred().apply { name = "Alice phone"; this.account = account; this.credHolder = credHolder }.also { session.save(it) }

        // This pair acts as the lock: its public half is stored for the door, and its private half
        // later derives the key that encrypts the presented credential.
        val lockKeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        // The key and its ref carry this same random keyIdentifier, which ties them together;
        // algorithm and size are also set the same on both.
        val keyIdentifier = UUID.randomUUID().toString()
        // As the lock sends it: the uncompressed point, decoded by the server.
        val lockPublicKey = crypto.decodePublicKey(crypto.encodePublicKey(lockKeyPair.public as java.security.interfaces.ECPublicKey))
        val encryptionKey = EncryptionKey()
        encryptionKey.algorithm = "PUBLIC_EC"
        encryptionKey.keyIdentifier = keyIdentifier
        encryptionKey.size = 256
        // The stored bytes encode the decoded point, so the key read back from the database
        // matches the lock's private half.
        encryptionKey.bytes = lockPublicKey.encoded
        encryptionKey.account = account
        session.save(encryptionKey)
        val encryptionKeyRef = EncryptionKeyRef()
        encryptionKeyRef.algorithm = "PUBLIC_EC"
        encryptionKeyRef.keyIdentifier = keyIdentifier
        encryptionKeyRef.size = 256
        encryptionKeyRef.keystoreIdentifier = "DB"
        encryptionKeyRef.account = account
        session.save(encryptionKeyRef)

        val door = Door().apply { name = "Front"; externalId = "SN-1"; devPlatform = DevPlatform.Z9_LOCK; this.account = account }
        // Setting the ref on doorConfig is what pairs this door; unpairedDoor gets no ref and
        // drives the no-key test.
        door.doorConfig.encryptionKeyRef = encryptionKeyRef
        session.save(door)
        val unpairedDoor = Door().apply { name = "Back"; externalId = "SN-2"; devPlatform = DevPlatform.Z9_LOCK; this.account = account }
        session.save(unpairedDoor)
        Stored(door, unpairedDoor, cred, credHolder, lockKeyPair)
    }

    /**
     * Writes each content as its own LockPacket into one buffer, in argument order, and returns
     * only the bytes written.
     */
    private fun serialize(vararg contents: LockPacketContent): ByteArray {
        // The buffer is sized at 1247 bytes per content, then cut down to curPos when returned.
        val buf = ByteArray(1247 * contents.size)
        val serializer = BasicSerializer(buf, 0, buf.size)
        for (content in contents) {
            LockPacket(content = content).serialize(serializer)
        }
        serializer.flush()
        return buf.copyOf(serializer.curPos)
    }

    /**
     * The credential as the phone presents it: a bundle header, then opaque content that holds, as
     * mobileCreds builds it, a bundle header and the LockCredAuthorization, encrypted with the
     * door's key. The key is derived here on the lock's side.
     */
    private fun presentedCred(credUnid: Int, lockKeyPair: KeyPair): ByteArray {
        val mobileId = 0x1122334455667788UL
        val lockId = 0x0102030405060708UL
        // Four cred bytes give 32 bits; trimming 3 from the last byte leaves the 29 bits the first
        // two tests expect.
        val lockCred = LockCred(unid = credUnid.toUInt(), trimBitsInLastCredByte = 3, numCredBytes = 4u)
        // copyInto fills the LockCred's existing credBytes array rather than replacing it.
        credBytes.copyInto(lockCred.credBytes)
        val authorization = LockCredAuthorization()
        authorization.lockId = lockId
        authorization.mobileId = mobileId
        authorization.cred = lockCred
        authorization.numSharedSecretBytes = 16
        // The inner and outer headers share mobileId and lockId; only the outer one is flagged
        // opaque, since its single packet is the encrypted inner bundle.
        val innerHeader = LockBundleHeader(LockIdentificationType.AUTHORITATIVE_SOURCE, LockIdentificationType.MOBILE,
            LockIdentificationType.LOCK, 0UL, mobileId, lockId, packetCount = 1)
        val plain = serialize(innerHeader, authorization)

        // The !! fails the test at once if the keystore has no key pair under this alias; only the
        // public half is used, because the lock side pairs it with its own private key.
        val identityPublicKey = KeystoreKeyLookup(keystoreConfig).lookupKeyPair(null, "mykey")!!.public
        val lockSideKey = crypto.secretKeyFromBytes(crypto.deriveSecretKeyBytes(lockKeyPair, identityPublicKey, true))
        val encrypted = crypto.encrypt(plain, lockSideKey)

        // The encrypted length must fit in the Short field; the bytes are then copied into the
        // preallocated opaqueBytes.
        val opaque = LockOpaqueContent(numOpaqueBytes = encrypted.size.toShort())
        encrypted.asUByteArray().copyInto(opaque.opaqueBytes)
        val outerHeader = LockBundleHeader(LockIdentificationType.MOBILE, LockIdentificationType.NONE,
            LockIdentificationType.LOCK, mobileId, 0UL, lockId, opaque = true, packetCount = 1)
        return serialize(outerHeader, opaque)
    }

    private fun params(contents: ByteArray) = PresentCredDevActionParams().apply {
        credTechnology = CredTechnology.BLE_Z9_LOCK
        credContents = contents
    }

    @Test
    fun pairedDoorTurnsThePresentedCredIntoItsBitsAndTheStoredCredAndHolder() {
        val stored = store()
        val contents = presentedCred(stored.cred.unid, stored.lockKeyPair)
        // The !! turns a missing processor for this platform and technology into a test failure.
        val processor = DevPlatformMgr.createPresentCredProcessor(DevPlatform.Z9_LOCK, CredTechnology.BLE_Z9_LOCK, daemonGlobals)!!
        // The door is reloaded inside the processor's session, so its doorConfig and key ref are
        // read there rather than from the entity that store returned.
        val result = tx { session ->
            val door = session.get(Door::class.java, stored.door.unid)
            processor.onPresentCred(null, db, session, door, params(contents), daemonGlobals, null, "test: ")
        }
        assertTrue(result.isSuccess, result.toString())
        assertEquals(29, result.bitBuffer.numBits)
        assertArrayEquals(credBytes.toByteArray(), result.bitBuffer.bytes.copyOf(4))
        // The expected string is the four bytes in order, with the last three bits of the final
        // byte dropped.
        assertEquals("10100101010110101111000000011", result.bitBuffer.toBinaryString())
        // The unid inside the encrypted authorization is what leads the result to the stored cred
        // and its holder.
        assertEquals(stored.cred.unid, result.evtCredRef.unid)
        assertEquals("Alice phone", result.evtCredRef.name)
        assertEquals(stored.credHolder.unid, result.evtCredHolderRef.unid)
    }

    @Test
    fun credUnidZeroGivesTheBitsWithoutRefs() {
        val stored = store()
        // A unid of 0 still decrypts and yields all 29 bits, but no cred is resolved, so both refs
        // stay null.
        val contents = presentedCred(0, stored.lockKeyPair)
        val result = tx { session ->
            Z9LockPresentCredProcessor().onPresentCred(null, db, session, session.get(Door::class.java, stored.door.unid),
                params(contents), daemonGlobals, null, "test: ")
        }
        assertTrue(result.isSuccess)
        assertEquals(29, result.bitBuffer.numBits)
        assertNull(result.evtCredRef)
        assertNull(result.evtCredHolderRef)
    }

    @Test
    fun doorWithNoKeyAnswersAFailedResult() {
        val stored = store()
        val contents = presentedCred(stored.cred.unid, stored.lockKeyPair)
        // The same valid credential goes to the door with no key ref, so only the missing key can
        // cause the failure.
        val result = tx { session ->
            Z9LockPresentCredProcessor().onPresentCred(null, db, session, session.get(Door::class.java, stored.unpairedDoor.unid),
                params(contents), daemonGlobals, null, "test: ")
        }
        assertFalse(result.isSuccess)
        assertTrue(result.message.startsWith("No encryption key found for door"), result.message)
        // A failed result carries neither bits nor a cred ref.
        assertNull(result.bitBuffer)
        assertNull(result.evtCredRef)
    }
}
