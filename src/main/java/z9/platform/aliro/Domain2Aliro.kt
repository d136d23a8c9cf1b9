/*
 * Turns a credential's access data into a signed Aliro access document. computeValidityWindow
 * supplies the time fields. buildFlavor2 encodes the fields as a CBOR map, signs that payload with
 * the issuer private key under ES256, and wraps the resulting COSE_Sign1 in its CBOR tag. The same
 * encoded payload bytes go both into the structure that is signed and into the message, which is
 * what lets a reader verify the signature.
 */
package z9.platform.aliro

import java.security.KeyPair
import java.util.Date

import com.authlete.cbor.CBORTaggedItem
import com.authlete.cbor.CBORizer
import com.authlete.cose.COSESign1Builder
import com.authlete.cose.COSESigner
import com.authlete.cose.COSEProtectedHeaderBuilder
import com.authlete.cose.SigStructureBuilder
import com.authlete.cose.constants.COSEAlgorithms

import z9.drivers.access.AccessTransaction
import z9.om.cred.Cred

/**
 * Builds the Aliro access document of a Cred: a CBOR map of the access data id, the device public
 * key and the validity window, signed with the issuer key as a tagged COSE_Sign1 (ES256).
 */
object Domain2Aliro {

    // CBOR tag of a COSE_Sign1 message (RFC 9052).
    private const val COSE_SIGN1_TAG = 18

    // Keys of the signed map.
    const val KEY_ACCESS_DATA_ID = "accessDataId"
    const val KEY_DEVICE_PUBLIC_KEY = "devicePublicKey"
    const val KEY_SIGNED_AT = "signedAt"
    const val KEY_VALID_FROM = "validFrom"
    const val KEY_VALID_UNTIL = "validUntil"

    /** When the document is signed, and from when until when it grants access (null: no bound). */
    class ValidityWindow(val signedAt: Date, val validFrom: Date?, val validUntil: Date?)

    /** docBytes: the encoded, tagged COSE_Sign1. */
    class AccessDocument(val docBytes: ByteArray)

    /**
     * signedAt is now; validFrom and validUntil are cred's effective and expiry dates as the access
     * rules combine them with its holder's and template's.
     */
    @JvmStatic
    fun computeValidityWindow(cred: Cred): ValidityWindow {
        /**
         * new Date() fixes signedAt at this call, before any document is built.
         */
        return ValidityWindow(Date(), AccessTransaction.getEffective(cred), AccessTransaction.getExpires(cred))
    }

    /**
     * The access document of cred: the map {accessDataId, devicePublicKey (DER), signedAt,
     * validFrom, validUntil} as the payload of a COSE_Sign1 signed with issuerKey's private key.
     * Dates are epoch seconds; a missing bound is CBOR null.
     */
    @JvmStatic
    fun buildFlavor2(
        cred: Cred, accessDataId: ByteArray, devicePublicKeyDer: ByteArray, issuerKey: KeyPair,
        signedAt: Date, validFrom: Date?, validUntil: Date?
    ): AccessDocument {
        // A LinkedHashMap iterates in insertion order, so the encoder receives the keys in the
        // order written here.
        val fields = LinkedHashMap<String, Any?>()
        fields[KEY_ACCESS_DATA_ID] = accessDataId
        fields[KEY_DEVICE_PUBLIC_KEY] = devicePublicKeyDer
        fields[KEY_SIGNED_AT] = epochSeconds(signedAt)
        fields[KEY_VALID_FROM] = epochSeconds(validFrom)
        fields[KEY_VALID_UNTIL] = epochSeconds(validUntil)
        val payload = CBORizer().cborizeMap(fields).encode()

        val protectedHeader = COSEProtectedHeaderBuilder().alg(COSEAlgorithms.ES256).build()
        // signature1 selects the Signature1 context of RFC 9052, the one a COSE_Sign1 verifier
        // rebuilds; the protected header here must be the same one put into the message.
        val sigStructure = SigStructureBuilder()
            .signature1()
            .bodyAttributes(protectedHeader)
            .payload(payload)
            .build()
        val signature = COSESigner(issuerKey.private).sign(sigStructure, COSEAlgorithms.ES256)
        val sign1 = COSESign1Builder()
            .protectedHeader(protectedHeader)
            .payload(payload)
            .signature(signature)
            .build()
        return AccessDocument(CBORTaggedItem(COSE_SIGN1_TAG, sign1).encode())
    }

    /**
     * Integer division drops the milliseconds, so 90,500 ms gives 90 s; null stays null.
     */
    private fun epochSeconds(date: Date?): Long? = date?.let { it.time / 1000 }
}
