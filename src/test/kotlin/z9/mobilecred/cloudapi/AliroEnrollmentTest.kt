/*
 * Drives the Aliro enrollment endpoints through a fixture phone. A challenge gives a nonce, and
 * ENROLL and UNENROLL requests built with a credential key and that nonce create or remove a Cred,
 * its ALIRO_ key row and an event. The enrollment test checks the card number derived from the key
 * and the COSE_Sign1 access document signed by the issuer key. It also checks that re-enrolling
 * returns the same cred and that another holder, a short signature or a replayed nonce is refused.
 * An account without a licence gets 403 on every step.
 */
package z9.mobilecred.cloudapi

import com.authlete.cbor.CBORByteArray
import com.authlete.cbor.CBORDecoder
import com.authlete.cbor.CBORPairList
import com.authlete.cbor.CBORTaggedItem
import com.authlete.cose.COSESign1
import com.authlete.cose.COSEVerifier
import java.math.BigInteger
import java.security.KeyPair
import java.security.MessageDigest
import java.util.Base64
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import z9.om.cred.CardPinTemplate
import z9.om.cred.Cred
import z9.om.cred.CredTechnology
import z9.om.cred.CredTemplate
import z9.om.cred.encryptionkeys.EncryptionKey
import z9.om.cred.encryptionkeys.EncryptionKeyRef
import z9.om.evt.EvtCode
import z9.platform.aliro.AliroIssuerKey

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AliroEnrollmentTest {
    private val f = ServiceFixture()

    @AfterAll
    fun close() = f.close()

    /**
     * The cred holder is created with the phone's number before the phone registers.
     */
    private fun phoneOf(account: z9.om.Account?) = f.Phone().also { f.credHolder(account, it.phoneNumber) }.register()

    /**
     * Each call fetches a fresh nonce from the "nonce" field of the challenge response.
     */
    private fun challenge(phone: ServiceFixture.Phone) = phone.call("/aliro/challenge").second!!["nonce"].asText()

    /**
     * The verb gives both the lowercase path and the "ALIRO-" request type. The default nonce is
     * fetched fresh on every call, and sigLen is passed through to credRequest; the tests use 63
     * to expect a 400.
     */
    private fun call(phone: ServiceFixture.Phone, verb: String, key: KeyPair, nonce: String = challenge(phone), sigLen: Int = 64) =
        phone.call("/aliro/" + verb.lowercase(), credRequest("ALIRO-$verb", "aliroPublicKey", phone, key, nonce, sigLen = sigLen))

    @Test
    fun credHolderWithoutAccount() {
        // A template whose card pin technology is BLE_ALIRO is saved before any enrollment.
        f.tx { s -> s.save(CredTemplate().apply { name = "Aliro"; cardPinTemplate = CardPinTemplate().apply { credTechnology = CredTechnology.BLE_ALIRO } }) }
        val phone = phoneOf(null)
        val key = credKey()
        val nonce = challenge(phone)
        // The nonce must be exactly 32 lowercase hex digits.
        assertTrue(nonce.matches(Regex("[0-9a-f]{32}")), nonce)
        val (status, enrolled) = call(phone, "ENROLL", key, nonce)
        assertEquals(200, status)
        val credUnid = enrolled!!["credUnid"].asInt()
        // The card number: the first 8 bytes of SHA-256 over the key's SubjectPublicKeyInfo.
        val number = MessageDigest.getInstance("SHA-256").digest(key.public.encoded).copyOf(8)
        // BigInteger(1, …) reads the 8 bytes as an unsigned number, and %016X pads it to 16
        // uppercase hex digits. For example, bytes 00 0A followed by six zero bytes give
        // "000A000000000000".
        assertEquals(String.format("%016X", BigInteger(1, number)), enrolled["credNumHex"].asText())
        val issuer = f.tx { s ->
            assertEquals(BigInteger(1, number), s.get(Cred::class.java, credUnid).cardPin.credNum)
            assertEquals(1, keyRows(s, EncryptionKey::class.java, "ALIRO_", key))
            assertEquals(1, evtCount(s, EvtCode.CRED_ENROLLED, credUnid))
            // The issuer key is returned from the transaction so the signature can be checked
            // after the session closes.
            AliroIssuerKey.findOrBootstrapIssuerKey(s, null)
        }
        // The access document is Base64 text of a CBOR tagged item whose content is the COSE_Sign1
        // structure.
        val doc = Base64.getDecoder().decode(enrolled["accessDocument"].asText())
        val sign1 = COSESign1.build((CBORDecoder(doc).next() as CBORTaggedItem).tagContent)
        assertTrue(COSEVerifier(issuer.public).verify(sign1), "signed by the issuer key")
        // The signed payload is a CBOR byte string that holds a map, parsed here into field names
        // and values.
        val fields = (CBORDecoder((sign1.payload as CBORByteArray).value).next() as CBORPairList).parse()
        assertArrayEquals(number, fields["accessDataId"] as ByteArray)
        assertArrayEquals(key.public.encoded, fields["devicePublicKey"] as ByteArray)

        // Enrolling the same key again with a new nonce must give back the same credUnid and card
        // number.
        val again = call(phone, "ENROLL", key, nonce = challenge(phone)).second!!
        assertEquals(enrolled["credUnid"] to enrolled["credNumHex"], again["credUnid"] to again["credNumHex"], "idempotent")
        // The same key enrolled from a phone of another holder is refused with 409.
        assertEquals(409, call(phoneOf(null), "ENROLL", key).first, "another holder")
        assertEquals(400, call(phone, "ENROLL", key, sigLen = 63).first, "63-byte signature")
        // One nonce is accepted once; presenting it a second time is refused with 400.
        val used = challenge(phone)
        assertEquals(200, call(phone, "ENROLL", key, used).first)
        assertEquals(400, call(phone, "ENROLL", key, used).first, "replayed nonce")

        val (unStatus, unenrolled) = call(phone, "UNENROLL", key)
        assertEquals(200, unStatus)
        assertEquals(credUnid, unenrolled!!["credUnid"].asInt())
        // After unenrolling, the Cred is gone and no ALIRO_ key or key reference for the key is
        // left.
        f.tx { s ->
            assertNull(s.get(Cred::class.java, credUnid))
            assertEquals(0, keyRows(s, EncryptionKeyRef::class.java, "ALIRO_", key) + keyRows(s, EncryptionKey::class.java, "ALIRO_", key))
            assertEquals(1, evtCount(s, EvtCode.CRED_UNENROLLED, credUnid))
        }
    }

    @Test
    fun credHolderOfAnUnlicensedAccount() {
        // For an account named "Unlicensed", both the challenge and the enrollment are refused
        // with 403.
        val phone = phoneOf(f.account("Unlicensed"))
        assertEquals(403, phone.call("/aliro/challenge").first)
        assertEquals(403, call(phone, "ENROLL", credKey(), "00").first)
    }
}
