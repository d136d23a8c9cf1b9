/*
 * Signs a text payload as an ES256 JWS under the sender's EC private key, then encrypts the
 * compact JWS as the payload of a JWE to the recipient's EC public key using ECDH-ES+A128KW with
 * A128CBC-HS256. The reverse path decrypts with the recipient's private key, parses the inner JWS
 * and checks it against the sender's public key. The Base64 helpers turn EC keys into text and
 * back, using X.509 encoding for public keys and PKCS#8 for private keys.
 */
package z9.mobilecred.cloudapi.crypto

import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWEDecrypter
import com.nimbusds.jose.JWEEncrypter
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.JWEObject
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.JWSObject
import com.nimbusds.jose.JWSVerifier
import com.nimbusds.jose.Payload
import com.nimbusds.jose.crypto.ECDHDecrypter
import com.nimbusds.jose.crypto.ECDHEncrypter
import com.nimbusds.jose.crypto.ECDSASigner
import com.nimbusds.jose.crypto.ECDSAVerifier

import java.security.KeyFactory
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.KeySpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import org.apache.logging.log4j.LogManager

import z9.webserver.BadRequestException

const val ENCRYPTION_KEY_ALGORITHM = "PUBLIC_EC_secp256r1"

const val ENCRYPTION_KEY_SIZE = 256

const val ENCRYPTION_KEY_IDENTIFIER_PREFIX = "MOBILE_DEVICE_"

class JWECrypto {
    private val logger = LogManager.getLogger(JWECrypto::class.java)!!

    /**
     * The signature is made first and then encrypted, so only the recipient can read it, and it
     * proves the sender once decrypted; the key ID goes only into the inner JWS header.
     */
    fun signAndEncrypt(senderPrivateKey: ECPrivateKey,
                       recipientPublicKey: ECPublicKey,
                       keyIdentifier: String,
                       payloadString: String): String {

        val signer = ECDSASigner(senderPrivateKey)

        val jwsObject = JWSObject(
            JWSHeader.Builder(JWSAlgorithm.ES256).keyID(keyIdentifier).build(),
            Payload(payloadString)
        )

        jwsObject.sign(signer)

        val signedAndSerialized = jwsObject.serialize()

        // The outer JWE header names only the algorithm and encryption method, so the recipient
        // must already know which private key to use.
        val jweObject = JWEObject(
                JWEHeader(JWEAlgorithm.ECDH_ES_A128KW, EncryptionMethod.A128CBC_HS256),
                Payload(signedAndSerialized))
        val encrypter: JWEEncrypter = ECDHEncrypter(recipientPublicKey)

        jweObject.encrypt(encrypter)
        return jweObject.serialize()
    }

    fun verifySignatureAndDecrypt(recipientPrivateKey: ECPrivateKey,
                                  senderPublicKey: ECPublicKey,
                                  jweContent: String): String {
        val decrypter: JWEDecrypter = ECDHDecrypter(recipientPrivateKey)
        val jweObject: JWEObject
        try {
            // Only parse errors become BadRequestException here; exceptions from decrypt or from
            // parsing the inner JWS propagate unchanged.
            jweObject = JWEObject.parse(jweContent)
        } catch (ex: Exception){
            throw BadRequestException("Unable to parse jweContent: $ex", ex)
        }
        jweObject.decrypt(decrypter)
        val decryptedPayload = jweObject.payload
        if(logger.isTraceEnabled) {
            logger.trace("decryptedPayload: $decryptedPayload")
        }
        val verifier: JWSVerifier = ECDSAVerifier(senderPublicKey)
        val jwsObject: JWSObject = JWSObject.parse(decryptedPayload.toString())
        // A bad signature throws instead of returning, so the caller only ever receives a payload
        // that has been verified.
        if(!jwsObject.verify(verifier)) throw BadRequestException("signature verification failed")
        if(logger.isTraceEnabled) {
            logger.trace("signature payload: ${jwsObject.payload}")
        }
        return jwsObject.payload.toString()
    }

    fun encodePublicKeyToBase64(publicKey: ECPublicKey): String {
        return Base64.getEncoder().encodeToString(publicKey.encoded)
    }

    fun encodePrivateKeyToBase64(privateKey: ECPrivateKey): String {
        return Base64.getEncoder().encodeToString(privateKey.encoded)
    }

    fun decodePublicKeyFromBase64(base64EncodedPublicKey: String) : ECPublicKey {
        // Expects the Base64 of X.509 SubjectPublicKeyInfo bytes, as produced by
        // encodePublicKeyToBase64.
        val encodedPublicKey = org.apache.commons.codec.binary.Base64().decode(base64EncodedPublicKey)
        val ks: KeySpec = X509EncodedKeySpec(encodedPublicKey)
        val kf = KeyFactory.getInstance("EC")
        return  kf.generatePublic(ks) as ECPublicKey
    }

    fun decodePrivateKeyFromBase64(base64EncodedPrivateKey: String): ECPrivateKey {
        // Expects the Base64 of PKCS#8 bytes, as produced by encodePrivateKeyToBase64.
        val encodedPrivateKey = org.apache.commons.codec.binary.Base64().decode(base64EncodedPrivateKey)
        val ks: KeySpec = PKCS8EncodedKeySpec(encodedPrivateKey)
        val kf = KeyFactory.getInstance("EC")
        return kf.generatePrivate(ks) as ECPrivateKey
    }
}
