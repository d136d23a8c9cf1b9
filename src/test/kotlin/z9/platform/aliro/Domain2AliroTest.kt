/*
 * Builds an Aliro flavor-2 document with Domain2Aliro.buildFlavor2 and decodes it again with the
 * Authlete CBOR/COSE library. The tests check that it is a tagged COSE_Sign1 signed by the issuer
 * key, and that its CBOR payload map carries the given access data id, device key and dates. Dates
 * come out as whole seconds, and missing validity bounds are present as null entries.
 */
package z9.platform.aliro

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Date
import com.authlete.cbor.CBORByteArray
import com.authlete.cbor.CBORDecoder
import com.authlete.cbor.CBORPairList
import com.authlete.cbor.CBORTaggedItem
import com.authlete.cose.COSESign1
import com.authlete.cose.COSEVerifier
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.om.cred.Cred

class Domain2AliroTest {

    /**
     * A new P-256 pair each time, so issuer and device keys always differ.
     */
    private fun newP256(): KeyPair {
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(ECGenParameterSpec("secp256r1"))
        return generator.generateKeyPair()
    }

    /**
     * Decoded integers may come back as any Number subtype, so converting to Long lets them be
     * compared with a Long literal.
     */
    private fun Any?.seconds() = (this as Number).toLong()

    @Test
    fun documentIsSignedByTheIssuerAndCarriesTheGivenFields() {
        val issuer = newP256()
        val device = newP256()
        // Eight bytes, passed through unchanged into the accessDataId field.
        val accessDataId = byteArrayOf(0, 0, 0, 0, 0x12, 0x34, 0x56, 0x78)
        // Whole-second instants, so the conversion to seconds is exact: 1_700_000_000_000 ms
        // becomes 1_700_000_000 s.
        val signedAt = Date(1_700_000_000_000L)
        val validFrom = Date(1_600_000_000_000L)
        val validUntil = Date(1_800_000_000_000L)

        val doc = Domain2Aliro.buildFlavor2(
            Cred(), accessDataId, device.public.encoded, issuer, signedAt, validFrom, validUntil
        )

        val tagged = CBORDecoder(doc.docBytes).next() as CBORTaggedItem
        assertEquals(18, tagged.tagNumber.toInt(), "COSE_Sign1 tag")
        val sign1 = COSESign1.build(tagged.tagContent)
        assertTrue(COSEVerifier(issuer.public).verify(sign1), "verifies with the issuer's public key")
        // The device key must not verify, which shows the signature is tied to the issuer key
        // alone.
        assertFalse(COSEVerifier(device.public).verify(sign1), "not with another key")

        // The payload is a CBOR byte string that itself holds an encoded map, so it is decoded a
        // second time.
        val payload = (sign1.payload as CBORByteArray).value
        val fields = (CBORDecoder(payload).next() as CBORPairList).parse()
        assertArrayEquals(accessDataId, fields["accessDataId"] as ByteArray)
        assertArrayEquals(device.public.encoded, fields["devicePublicKey"] as ByteArray)
        assertEquals(1_700_000_000L, fields["signedAt"].seconds())
        assertEquals(1_600_000_000L, fields["validFrom"].seconds())
        assertEquals(1_800_000_000L, fields["validUntil"].seconds())
    }

    @Test
    fun missingBoundsAreNull() {
        val issuer = newP256()
        val doc = Domain2Aliro.buildFlavor2(
            Cred(), ByteArray(8), newP256().public.encoded, issuer, Date(), null, null
        )
        val sign1 = COSESign1.build((CBORDecoder(doc.docBytes).next() as CBORTaggedItem).tagContent)
        assertTrue(COSEVerifier(issuer.public).verify(sign1))
        val fields = (CBORDecoder((sign1.payload as CBORByteArray).value).next() as CBORPairList).parse()
        // The key is present with a null value, rather than left out of the map.
        assertTrue(fields.containsKey("validFrom"))
        assertNull(fields["validFrom"])
        assertNull(fields["validUntil"])
    }
}
