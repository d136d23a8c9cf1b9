/*
 * Tests PKOC credential enrollment against one running ServiceFixture, which is shared by all
 * tests and closed after the last one. The top-level helpers build signed enroll and unenroll
 * requests and count the events and key rows left in the db. Over HTTP the PKOC routes stop at the
 * licence check, so the test reaches the publisher's private enrollment handler by reflection. It
 * then calls the licensed steps directly through behind, which captures the handler's reply and
 * decrypts it as the phone would. Challenge nonces therefore come from challengeLicensed, and they
 * are then spent either through the API or through enrollLicensed.
 */
package z9.mobilecred.cloudapi

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.javalin.http.Context
import java.lang.reflect.Proxy
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.Callable
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.apache.commons.codec.binary.Hex
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import z9.drivers.pkoc.PkocCredential
import z9.drivers.redis.LocalSerializingCacheImpl
import z9.mobilecred.cloudapi.MobileCredCloudApiPublisher.JweContentContainer
import z9.mobilecred.cloudapi.MobileCredCloudApiPublisher.MobileDeviceContext
import z9.mobilecred.cloudapi.crypto.JWECrypto
import z9.om.Account
import z9.om.cred.CardPinTemplate
import z9.om.cred.Cred
import z9.om.cred.CredTechnology
import z9.om.cred.CredTemplate
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.datalayout.basic.BasicDataLayout
import z9.om.cred.encryptionkeys.EncryptionKey
import z9.om.cred.encryptionkeys.EncryptionKeyRef
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.webserver.HttpStatusCodeException

/** A P-256 key pair of the test's own (PKOC or Aliro credential key). */
internal fun credKey(): KeyPair =
    KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

/**
 * The JSON of a PKOC or Aliro (un)enroll request: the key in Base64 under [field], the raw R||S
 * signature by [signer] over "[prefix]|mobileId|key|nonce" cut or padded to [sigLen] bytes, the nonce.
 */
internal fun credRequest(prefix: String, field: String, phone: ServiceFixture.Phone, key: KeyPair, nonce: String,
                         signer: KeyPair = key, sigLen: Int = 64): String {
    // The public key goes in its X.509 encoding, Base64, and the same string is part of the signed
    // text, so the server must rebuild the exact message from the field it receives.
    val pub = Base64.getEncoder().encodeToString(key.public.encoded)
    // The P1363 form yields raw r||s, 64 bytes for P-256, rather than DER; passing a signer other
    // than key gives a well-formed request that fails verification.
    val sig = Signature.getInstance("SHA256withECDSAinP1363Format").run {
        initSign(signer.private); update("$prefix|${phone.mobileId}|$pub|$nonce".toByteArray()); sign()
    }
    // copyOf truncates or zero-pads the signature to sigLen; at the default 64 it is unchanged for
    // P-256.
    return jacksonObjectMapper().writeValueAsString(
        mapOf(field to pub, "signature" to Base64.getEncoder().encodeToString(sig.copyOf(sigLen)), "nonce" to nonce))
}

/** How many events of code name the cred of unid. */
internal fun evtCount(s: Session, code: EvtCode, credUnid: Int) = s.createCriteria(Evt::class.java)
    .add(Restrictions.eq("evtCode", code)).add(Restrictions.eq("evtCredRef.unid", credUnid)).list().size

/** The rows of type whose keyIdentifier is the cred key's, with its prefix. */
internal fun keyRows(s: Session, type: Class<*>, prefix: String, key: KeyPair) = s.createCriteria(type)
    .add(Restrictions.eq("keyIdentifier", prefix + Hex.encodeHexString(key.public.encoded))).list().size

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PkocEnrollmentTest {
    private val f = ServiceFixture()
    /**
     * The handler is read from the publisher's private field so that the tests call the same
     * instance the HTTP routes use, including its challenge store.
     */
    private val handler = MobileCredCloudApiPublisher::class.java.getDeclaredField("pkocEnrollmentHandler")
        .apply { isAccessible = true }.get(f.publisher) as PkocEnrollmentHandler

    @AfterAll
    fun close() = f.close()

    /**
     * The format fixes min and max to the same bit count, so the template dictates exactly how
     * many bits of the key become the cred number; account may be null.
     */
    private fun template(account: Account?, bits: Int) = f.tx { s ->
        val format = BinaryFormat().apply { minBits = bits; maxBits = bits }.also { s.save(it) }
        val layout = BasicDataLayout().apply { dataFormat = format }.also { s.save(it) }
        s.save(CredTemplate().apply {
            name = "PKOC $bits"; this.account = account
            cardPinTemplate = CardPinTemplate().apply { credTechnology = CredTechnology.PKOC; dataLayout = layout }
        })
    }

    /**
     * The holder with this phone number is saved before registering, so the new device is linked
     * to exactly that one holder.
     */
    private fun phoneOf(account: Account?) = f.Phone().also { f.credHolder(account, it.phoneNumber) }.register()

    /**
     * Runs what the handler runs behind its licence check, with the session and device context it
     * would pass and a Context that keeps the reply; answers the reply as the phone decrypts it.
     */
    private fun behind(phone: ServiceFixture.Phone, block: (Context, Session, MobileDeviceContext) -> Unit): JsonNode {
        // reply is filled in by the proxy when the handler answers through json, and stays null if
        // it never does.
        var reply: Any? = null
        // Every Context call answers the proxy itself, so builder-style chained calls keep
        // working; only the argument of json is kept.
        val ctx = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Context::class.java)) { p, m, a ->
            if (m.name == "json") reply = a[0]; p
        } as Context
        // The block runs in one transaction with the device context loaded as the handler would
        // load it, so its db writes commit together when tx returns.
        f.tx { s -> block(ctx, s, f.publisher.loadMobileDeviceContext(phone.mobileId, s, "test")) }
        // The reply is signed by the server and encrypted for the phone, so it is opened with the
        // phone's private key and the server key saved at registration.
        val jwe = (reply as JweContentContainer).jweContent
        return f.json(JWECrypto().verifySignatureAndDecrypt(phone.keyPair.private as ECPrivateKey, phone.serverKey!!, jwe))
    }

    private fun challenge(phone: ServiceFixture.Phone) =
        behind(phone) { ctx, _, mdc -> handler.challengeLicensed(ctx, mdc, mdc.logPrefix) }["nonce"].asText()

    /**
     * holders.single() throws unless exactly one holder is linked to the device, which phoneOf
     * ensures.
     */
    private fun enroll(phone: ServiceFixture.Phone, key: KeyPair) = behind(phone) { ctx, s, mdc ->
        val holders = f.publisher.linkedCredHolders(mdc.mobileDevice, s)
        handler.enrollLicensed(ctx, s, mdc, key.public as ECPublicKey, holders, holders.single(), mdc.logPrefix)
    }

    /**
     * The verb goes upper-case into the signed prefix and lower-case into the path: ENROLL gives
     * prefix PKOC-ENROLL and path /pkoc/enroll.
     */
    private fun call(phone: ServiceFixture.Phone, verb: String, key: KeyPair, nonce: String, signer: KeyPair = key) =
        phone.call("/pkoc/" + verb.lowercase(), credRequest("PKOC-$verb", "pkocPublicKey", phone, key, nonce, signer))

    @Test
    fun challengeEnrollAndUnenroll() {
        val account = f.account("PKOC")
        template(account, 64)
        val phone = phoneOf(account)
        val key = credKey()
        // The challenge route is refused over HTTP, which is why the nonces below come from
        // challengeLicensed.
        assertEquals(403, phone.call("/pkoc/challenge").first, "through the API, at the licence check")

        val nonce = challenge(phone)
        // A 32-character lower-case hex string, that is 16 bytes.
        assertTrue(nonce.matches(Regex("[0-9a-f]{32}")), nonce)
        // A signature by another key gives 400 and does not spend the nonce, as the next call with
        // the same nonce shows.
        assertEquals(400, call(phone, "ENROLL", key, nonce, signer = credKey()).first, "bad signature")
        // Signature and nonce pass; the licence check then refuses, and the nonce is used up.
        assertEquals(403, call(phone, "ENROLL", key, nonce).first)
        // The same nonce is now refused, so the 403 call above consumed it before the licence
        // check refused it.
        assertEquals(400, call(phone, "ENROLL", key, nonce).first, "reused nonce")

        val enrolled = enroll(phone, key)
        val credUnid = enrolled["credUnid"].asInt()
        // BigInteger(1, ...) reads the 64 extracted bytes as unsigned, so a leading 1 bit does not
        // make the number negative.
        val credNum = BigInteger(1, PkocCredential.extract(key.public as ECPublicKey, 64))
        assertEquals(Hex.encodeHexString(PkocCredential.extract(key.public as ECPublicKey, 64)).uppercase(), enrolled["credNumHex"].asText())
        f.tx { s ->
            val cred = s.get(Cred::class.java, credUnid)
            assertEquals(credNum, cred.cardPin.credNum)
            // The key identifier is PKOC_ followed by the lower-case hex of the encoded public
            // key, the same string keyRows matches on.
            assertEquals("PKOC_" + Hex.encodeHexString(key.public.encoded), cred.encryptionKeyRef.keyIdentifier)
            assertEquals(1, keyRows(s, EncryptionKey::class.java, "PKOC_", key))
            assertEquals(1, evtCount(s, EvtCode.CRED_ENROLLED, credUnid))
        }
        // Enrolling the same key again for the same holder answers the same JSON and creates no
        // second cred.
        assertEquals(enrolled, enroll(phone, key), "the same key again for the same holder")
        val other = phoneOf(account)
        // The second phone gets a holder of its own, so the already-enrolled key conflicts and the
        // handler throws with 409.
        assertEquals(409, assertThrows<HttpStatusCodeException> { enroll(other, key) }.statusCode, "for another holder")

        // Unenroll goes through the HTTP route, with a fresh nonce because every nonce serves
        // once.
        val (status, unenrolled) = call(phone, "UNENROLL", key, challenge(phone))
        assertEquals(200, status)
        assertEquals(credUnid, unenrolled!!["credUnid"].asInt())
        f.tx { s ->
            assertNull(s.get(Cred::class.java, credUnid))
            // Both the reference row and the key row of this key are gone, so their sum must be
            // zero.
            assertEquals(0, keyRows(s, EncryptionKeyRef::class.java, "PKOC_", key) + keyRows(s, EncryptionKey::class.java, "PKOC_", key))
            assertEquals(1, evtCount(s, EvtCode.CRED_UNENROLLED, credUnid))
        }
        // Unenrolling a key that was never enrolled still answers 200, with credUnid 0.
        assertEquals(0, call(phone, "UNENROLL", credKey(), challenge(phone)).second!!["credUnid"].asInt(), "unknown key")
    }

    @Test
    fun twoVerifiesAtOnceTakeAChallengeOnce() {
        // Both calls reach the cache together, before either goes on.
        val barrier = CyclicBarrier(2)
        // Each cache read waits at the barrier after reading, so both threads have read the
        // challenge before either goes on; if only one arrives, await times out after five seconds
        // and throws.
        val cache = object : LocalSerializingCacheImpl() {
            override fun get(key: String): Any? = super.get(key).also { barrier.await(5, TimeUnit.SECONDS) }
            override fun getAndRemove(key: String): Any? = super.getAndRemove(key).also { barrier.await(5, TimeUnit.SECONDS) }
        }
        // The store is built over the slowed cache, and put stores challenge ab under id 7 for 60.
        val store = PkocChallengeStoreImpl_DistributedCache(cache)
        store.put("7", "ab", 60)
        val pool = Executors.newFixedThreadPool(2)
        // Both callers verify the same id and value at once; get() rethrows any barrier failure as
        // an ExecutionException.
        val results = pool.invokeAll(List(2) { Callable { store.verifyAndConsume("7", "ab") } }).map { it.get() }
        pool.shutdown()
        // Sorted, false comes before true, so exactly one caller succeeds whatever the thread
        // order.
        assertEquals(listOf(false, true), results.sorted())
    }

    @Test
    fun templateWidth() {
        // Each width gets a new account, template and phone, so every enrollment sees exactly one
        // PKOC template.
        for (bits in listOf(75, 128, 72)) {
            val account = f.account("PKOC $bits")
            template(account, bits)
            val phone = phoneOf(account)
            val key = credKey()
            // A 72-bit template is refused: enrollLicensed throws with 400, and the loop moves on.
            if (bits == 72) {
                assertEquals(400, assertThrows<HttpStatusCodeException> { enroll(phone, key) }.statusCode)
                continue
            }
            val hex = enroll(phone, key)["credNumHex"].asText()
            // The hex holds ceil(bits/4) digits: for 75 bits, (75+3)/4 gives 19; for 128 it gives
            // 32.
            assertEquals((bits + 3) / 4, hex.length)
            // The cred number equals the first-bits extraction of the key at the template's width.
            assertEquals(BigInteger(1, PkocCredential.extract(key.public as ECPublicKey, bits)), BigInteger(hex, 16))
        }
    }

    @Test
    fun registeringThePhoneNumberOnANewDeviceDeletesTheOldDevicesPkocAndAliroCreds() {
        // A PKOC template with no account and, in the next line, an Aliro template give both
        // enrollments a template for the account-less holder.
        template(null, 64)
        f.tx { s -> s.save(CredTemplate().apply { name = "Aliro"; cardPinTemplate = CardPinTemplate().apply { credTechnology = CredTechnology.BLE_ALIRO } }) }
        val old = phoneOf(null)
        val pkocUnid = enroll(old, credKey())["credUnid"].asInt()
        val aliroKey = credKey()
        // Unlike the PKOC challenge, the Aliro challenge is answered through the API, and its
        // nonce is signed into the Aliro request.
        val nonce = old.call("/aliro/challenge").second!!["nonce"].asText()
        val (status, aliro) = old.call("/aliro/enroll", credRequest("ALIRO-ENROLL", "aliroPublicKey", old, aliroKey, nonce))
        assertEquals(200, status)
        val aliroUnid = aliro!!["credUnid"].asInt()

        // A new device with the old phone number registers and replaces the old device, which
        // takes its creds with it.
        f.Phone(phoneNumber = old.phoneNumber).register()
        f.tx { s ->
            for (unid in listOf(pkocUnid, aliroUnid)) {
                assertNull(s.get(Cred::class.java, unid))
                assertEquals(1, evtCount(s, EvtCode.CRED_UNENROLLED, unid))
            }
            // The Aliro key row is removed along with its cred.
            assertEquals(0, keyRows(s, EncryptionKey::class.java, "ALIRO_", aliroKey))
        }
    }
}
