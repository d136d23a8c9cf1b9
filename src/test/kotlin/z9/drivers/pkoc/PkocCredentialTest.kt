/*
 * Tests two PKOC credential helpers against keys on the P-256 curve. The first test checks that
 * verify accepts a raw 64-byte ECDSA signature over the signed data and rejects it over other
 * data. The second test builds the public key at the curve's base point, whose X coordinate is a
 * fixed published constant. From that key it checks which low-order bytes of X extract returns for
 * a given bit count.
 */
package z9.drivers.pkoc

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import org.apache.commons.codec.binary.Hex
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PkocCredentialTest {

    @Test
    fun verifyAcceptsTheKeysSignatureAndRefusesOneOverOtherData() {
        // A new key pair is made on each run, so the test depends on no stored key.
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(ECGenParameterSpec("secp256r1"))
        val pair = generator.generateKeyPair()
        val data = "PKOC-ENROLL|device|nonce".toByteArray()
        // The P1363 form gives R and S as two fixed 32-byte halves, unlike the variable-length DER
        // form, so the length is always 64.
        val signer = Signature.getInstance("SHA256withECDSAinP1363Format")
        signer.initSign(pair.private)
        signer.update(data)
        val signature = signer.sign()
        assertEquals(64, signature.size, "raw R||S")

        val publicKey = pair.public as ECPublicKey
        assertTrue(PkocCredential.verify(data, signature, publicKey))
        // The same signature and key fail on other bytes, so verify depends on the data and not
        // only on the key and signature.
        assertFalse(PkocCredential.verify("other data".toByteArray(), signature, publicKey))
    }

    @Test
    fun extractTakesTheLowBitsOfX() {
        // The P-256 base point G as a public key: X = 6B17D1F2 ... 2DEB33A0 F4A13945 D898C296.
        val params = AlgorithmParameters.getInstance("EC")
        // The parameters come from the provider's named curve, so the generator point and its X
        // match the standard P-256 values.
        params.init(ECGenParameterSpec("secp256r1"))
        val spec = params.getParameterSpec(ECParameterSpec::class.java)
        // The public point W is set to the generator G itself, which makes X the known constant
        // checked below.
        val key = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(spec.generator, spec)) as ECPublicKey
        assertEquals(
            BigInteger("6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296", 16),
            key.w.affineX
        )

        // 64 bits are the last 8 bytes of X, F4A13945D898C296; Hex gives lowercase digits.
        assertEquals("f44a425bde382b15", Hex.encodeHexString(PkocCredential.extract(key, 64)))
        // 75 bits: 10 bytes, of the top byte 0x33 only the low 3 bits remain.
        assertEquals("03d31a72871365b1749a", Hex.encodeHexString(PkocCredential.extract(key, 75)))
        // 128 bits is a whole number of bytes, so the last 16 bytes of X come back with no
        // masking.
        assertEquals("7718e6682c18200852e3497610c4cc5d", Hex.encodeHexString(PkocCredential.extract(key, 128)))
    }
}
