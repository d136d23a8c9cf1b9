/*
 * Encrypts and decrypts byte arrays with AES-GCM and obtains the AES key for a door, either stored
 * directly or derived through ECDH. getLockSecretKey loads the door's EncryptionKey through
 * DbFacade and, for an EC public key, combines it with a key pair from the keystore in
 * deriveSecretKeyBytes. deriveSecretKeyBytes hashes the shared secret with both public keys as
 * encoded by encodePublicKey. encrypt writes IV, tag and body in that order, and both decrypt
 * overloads read that same layout, so the three must change together. decodePublicKey turns a raw
 * 65-byte point back into a key object.
 */
package z9.drivers.z9lockio.crypto

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.EllipticCurve
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.apache.logging.log4j.LogManager
import org.hibernate.Session

import z9.config.IdentityConfig
import z9.db.DbFacade
import z9.drivers.access.dataformat.smart.KeystoreKeyLookup
import z9.om.dev.types.Door
import z9.util.Bytes
import z9.xml.DoorRef
import z9.xml.EncryptionKeyRefRef

class Z9LockCrypto {
    companion object {
        val ENABLED = true

        /**
         * Returns a fresh instance on each call while ENABLED is true, and null otherwise, so
         * callers must handle a null result.
         */
        fun INSTANCE() : Z9LockCrypto? {
            return if(ENABLED) Z9LockCrypto() else null
        }

        private val logger = LogManager.getLogger(Z9LockCrypto::class.java)
    }

    /**
     * Key size in bits, used both to initialise the key generator and to check the size recorded
     * on a stored AES EncryptionKey; AES_KEY_SIZE_BYTES is the same size in bytes and the two must
     * stay consistent.
     */
    private val AES_KEY_SIZE = 128
    private val AES_KEY_SIZE_BYTES = 16

    //
    // Debug tracing of key derivation; off by default.
    //
    private var TRACE_KEY_DERIVATION = false

    fun generateSecretKey() : SecretKey {
        // Init the keygen for AES
        val keyGenerator = KeyGenerator.getInstance("AES")
        keyGenerator.init(AES_KEY_SIZE)
        return keyGenerator.generateKey()
    }

    /**
     * Accepts exactly 16 bytes, so only AES-128 keys pass; deriveSecretKeyBytes returns 16 bytes
     * to meet this check.
     */
    fun secretKeyFromBytes(byteArray : ByteArray) : SecretKey {

        if(byteArray.size != AES_KEY_SIZE_BYTES) {
            throw IllegalArgumentException("size: ${byteArray.size}")
        }

        return SecretKeySpec(byteArray, 0, byteArray.size, "AES")

    }

    /**
     * IV length in bytes; encrypt rejects any other length, and both decrypt overloads assume it
     * when slicing their input.
     */
    private val GCM_IV_LEN = 12

    /**
     * Each call draws a new random 12-byte IV, and encrypt(input, key) calls this once per
     * message.
     */
    fun generateIV() : ByteArray {
        val iv = ByteArray(GCM_IV_LEN)
        val random = SecureRandom()
        random.nextBytes(iv)
        return iv
    }

    fun encrypt(input: ByteArray, key: SecretKey) : ByteArray {
        val iv = generateIV()

        return encrypt(input, key, iv)
    }

    fun encrypt(input: ByteArray, key: SecretKey, iv: ByteArray): ByteArray  {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)

        if(iv.size != GCM_IV_LEN) {
            throw IllegalArgumentException("size: ${iv.size}")
        }

        val TAG_LENGTH_BIT = 128 // 16 bytes is recommended size
        val spec = GCMParameterSpec(TAG_LENGTH_BIT, iv)
        cipher.init(Cipher.ENCRYPT_MODE, key, spec)

        // doFinal returns the body followed by the 16-byte tag, and the tag is moved ahead of the
        // body. Example: a 10-byte input gives 26 bytes from doFinal and a 38-byte result laid out
        // as IV 0..11, tag 12..27, body 28..37.
        val cipherText = cipher.doFinal(input)
        val tag = cipherText.sliceArray((cipherText.size - (TAG_LENGTH_BIT/8))until cipherText.size)
        val cipherTextWithoutTag = cipherText.sliceArray(0 until (cipherText.size - (TAG_LENGTH_BIT/8)))
        return (iv + tag + cipherTextWithoutTag)
    }

    /**
     * Expects IV, then tag, then body, as written by encrypt; input shorter than 28 bytes makes
     * the slicing fail. doFinal throws if the tag does not match, so a wrong key or altered data
     * raises an exception rather than returning bytes.
     */
    fun decrypt(cipherText: ByteArray, key: SecretKey) : ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val iv = cipherText.sliceArray(0 until GCM_IV_LEN)
        val tag = cipherText.sliceArray(GCM_IV_LEN until (GCM_IV_LEN + 16))

        val GCM_TAG_LENGTH = 128
        val spec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
        cipher.init(Cipher.DECRYPT_MODE, key, spec)

        val cipherTextWithoutIvOrTag = cipherText.sliceArray((GCM_IV_LEN + 16) until cipherText.size)
        // For whatever reason, the JDK wants the tag at the end
        val cipherTextWithoutIv = cipherTextWithoutIvOrTag + tag

        return cipher.doFinal(cipherTextWithoutIv)
    }

    /**
     * Reads the same layout from a region of a larger buffer, where cipherTextLen covers IV, tag
     * and body together. Example: offset 5 and length 38 read the IV from 5..16, the tag from
     * 17..32 and the body from 33..42.
     */
    fun decrypt(cipherText: ByteArray, cipherTextOffset : Int, cipherTextLen : Int, key: SecretKey) : ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val iv = cipherText.sliceArray(cipherTextOffset until (cipherTextOffset + GCM_IV_LEN))
        val tag = cipherText.sliceArray((cipherTextOffset + GCM_IV_LEN) until (cipherTextOffset + GCM_IV_LEN + 16))

        val GCM_TAG_LENGTH = 128
        val spec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
        cipher.init(Cipher.DECRYPT_MODE, key, spec)

        val cipherTextWithoutIvOrTag = cipherText.sliceArray((cipherTextOffset + (GCM_IV_LEN + 16)) until (cipherTextOffset + cipherTextLen))
        // For whatever reason, the JDK wants the tag at the end
        val cipherTextWithoutIv = cipherTextWithoutIvOrTag + tag

        return cipher.doFinal(cipherTextWithoutIv)
    }

    /**
     * Chooses how to build the key from the stored EncryptionKey's algorithm. A door without an
     * encryptionKeyRef, a key that cannot be loaded, or an unknown algorithm each throw.
     */
    fun getLockSecretKey(
        door: Door,
        dbFacade : DbFacade,
        session : Session,
        identityConfig: IdentityConfig,
    ) : SecretKey {

        val doorConfig = door.doorConfig

        val encryptionKeyRef = doorConfig.encryptionKeyRef ?: throw Exception("Unpaired (No encryptionKeyRef) ${DoorRef(door)}")

        val encryptionKey = dbFacade.loadEncryptionKey(
            session,
            encryptionKeyRef,
        ) ?: throw Exception("Unable to load EncryptionKey for ${EncryptionKeyRefRef(encryptionKeyRef)} for ${DoorRef(door)}")

        when (encryptionKey.algorithm) {
            "AES" -> {
                // size is compared with AES_KEY_SIZE, so the stored key must be recorded as 128
                // bits; the byte length is checked again by secretKeyFromBytes.
                if(encryptionKey.size == null || encryptionKey.size != AES_KEY_SIZE) {
                    throw Exception("Invalid encryption key algorithm/size: ${encryptionKey.algorithm}/${encryptionKey.size}")
                }

                logger.warn("getLockSecretKey: Using AES secret key for ${DoorRef(door)}")
                val bytes = encryptionKey.bytes
                return secretKeyFromBytes(bytes)
            }

            "PUBLIC_EC" -> {
                // Our side of the exchange is the key pair under alias "mykey" in the configured
                // keystore; the !! below throws if the lookup yields null.
                val keystoreConfig = identityConfig.keystoreConfig

                val keyLookup = KeystoreKeyLookup(keystoreConfig)
                val kpIdentity = keyLookup.lookupKeyPair(
                    null,
                    "mykey"
                )

                // The lock's public key is stored as X.509 SubjectPublicKeyInfo bytes, unlike the
                // raw 65-byte form handled by decodePublicKey.
                val keySpec = X509EncodedKeySpec(encryptionKey.bytes)
                val keyFactory = KeyFactory.getInstance("EC")
                val pubLock = keyFactory.generatePublic(keySpec)

                // order = false hashes the lock's encoded key before ours, so the lock must hash
                // its own key first (order = true from its side) to reach the same 16 bytes.
                val result = secretKeyFromBytes(deriveSecretKeyBytes(
                    kp = kpIdentity!!,
                    otherPublicKey = pubLock,
                    order = false,
                ))

                // Logs only public keys, and only when both the trace flag and debug logging are
                // on.
                if(TRACE_KEY_DERIVATION) {
                    if(logger.isDebugEnabled) {
                        logger.debug("getLockSecretKey: Deriving secret key for ${DoorRef(door)} from our key pair and lock's public key")
                        logger.debug(" pubLock=${Bytes.toHexString(pubLock.encoded)}")
                        logger.debug(" kpIdentity.public=${Bytes.toHexString(kpIdentity.public.encoded)}")
                    }
                }

                return result
            }

            else -> {
                throw Exception("Invalid encryption key algorithm: ${encryptionKey.algorithm}")
            }

        }
    }

    //
    // This uses the ECDH (Elliptic Curve Diffie-Hellman key exchange) protocol to generate
    // a shared secret on both sides, then hash in both public keys to generate the final key.
    //
    // Note this is a bytes function - the caller later turns the derived bytes into
    //  a SecretKey with secretKeyFromBytes()
    //
    fun deriveSecretKeyBytes(kp: KeyPair, otherPublicKey: PublicKey, order: Boolean) : ByteArray {
        // Both keys must be EC keys; the casts throw ClassCastException otherwise.
        val ourPublicKey = kp.public as ECPublicKey
        val ourPk = encodePublicKey(ourPublicKey)
        val otherPk = encodePublicKey(otherPublicKey as ECPublicKey)

        // ECDH yields the same shared secret on both sides. KeyAgreement must be initialised
        // before doPhase, and lastPhase must be true before generateSecret.
        val ka = javax.crypto.KeyAgreement.getInstance("ECDH")
        ka.init(kp.private)
        ka.doPhase(otherPublicKey, true)
        val sharedSecret = ka.generateSecret()

        val hash = java.security.MessageDigest.getInstance("SHA-256")
        hash.update(sharedSecret)
        // The flag fixes which 65-byte encoding is hashed first: true hashes secret, ours, other;
        // false hashes secret, other, ours. Two parties get equal keys only when they pass
        // opposite flags, since each sees the other's key as the other key.
        if(order) {
            hash.update(java.nio.ByteBuffer.wrap(ourPk))
            hash.update(java.nio.ByteBuffer.wrap(otherPk))
        } else {
            hash.update(java.nio.ByteBuffer.wrap(otherPk))
            hash.update(java.nio.ByteBuffer.wrap(ourPk))
        }

        // SHA-256 gives 32 bytes, and the first 16 form the AES-128 key that secretKeyFromBytes
        // accepts.
        return hash.digest().sliceArray(0..15)
    }

    /**
     * Produces the 65-byte uncompressed point form, which assumes coordinates of at most 256 bits.
     */
    fun encodePublicKey(publicKey: ECPublicKey): ByteArray {
        val w = publicKey.w
        val uncompressedPubKey = ByteArray(65) // 0x04 prefix + 32 bytes x + 32 bytes y
        uncompressedPubKey[0] = 0x04 // Set the uncompressed point format indicator

        // Copy the X and Y coordinates
        writeCoordinate(w.affineX, uncompressedPubKey, 1)
        writeCoordinate(w.affineY, uncompressedPubKey, 33)

        return uncompressedPubKey
    }

    /**
     * BigInteger.toByteArray is minimal and signed, so its length varies. A coordinate with the
     * top bit set gives 33 bytes with a leading zero, and only the last 32 are copied. One with a
     * zero top byte gives 31 bytes, written at offset+1, which leaves the first byte at the
     * array's initial zero.
     */
    private fun writeCoordinate(coordinate: BigInteger, dest: ByteArray, offset: Int) {
        val bytes = coordinate.toByteArray()
        val length = kotlin.math.min(bytes.size, 32) // Ensure we only take up to 32 bytes
        System.arraycopy(bytes, bytes.size - length, dest, offset + (32 - length), length) // Right align the bytes
    }

    /**
     * Accepts only the 65-byte uncompressed form produced by encodePublicKey and rebuilds the key
     * on the fixed curve defined below. It rejects the all-zero point and any point that fails the
     * curve equation.
     */
    fun decodePublicKey(uncompressedPublicKey: ByteArray): ECPublicKey {
        if (uncompressedPublicKey.size != 65) {
            throw IllegalArgumentException("Invalid public key length: ${uncompressedPublicKey.size}")
        }
        if (uncompressedPublicKey[0] != 0x04.toByte()) {
            throw IllegalArgumentException("Invalid public key format: not uncompressed")
        }

        // Define the curve parameters (secp256r1 / P-256)
        val p = BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF", 16)
        val a = BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC", 16)
        val b = BigInteger("5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B", 16)
        val gx = BigInteger("6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296", 16)
        val gy = BigInteger("4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5", 16)
        val n = BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16)
        val h = 1

        val curve = EllipticCurve(ECFieldFp(p), a, b)
        val generator = ECPoint(gx, gy)
        val ecSpec = ECParameterSpec(curve, generator, n, h)

        // Extract the coordinates from the public key
        val x = java.math.BigInteger(1, uncompressedPublicKey.copyOfRange(1, 33))
        val y = java.math.BigInteger(1, uncompressedPublicKey.copyOfRange(33, 65))

        // Checking if the point is the point at infinity, which is invalid
        if (x == BigInteger.ZERO && y == BigInteger.ZERO) {
            throw IllegalArgumentException("Invalid public key: point at infinity")
        }

        // Check if the point lies on the curve
        val left = y.modPow(BigInteger.valueOf(2), p)
        val right = x.modPow(BigInteger.valueOf(3), p).add(a.multiply(x)).add(b).mod(p)

        // y^2 % p == (x^3 + ax + b) % p should be true
        if (left != right) {
            throw IllegalArgumentException("Invalid public key: point not on curve")
        }

        // Create a point on the curve with the x and y coordinates
        val w = ECPoint(x, y)

        // Specify the ECC public key parameters
        val keySpec = ECPublicKeySpec(w, ecSpec)

        // Get a KeyFactory instance for EC
        val keyFactory = KeyFactory.getInstance("EC")

        // Generate the public key from the key specification
        val key = keyFactory.generatePublic(keySpec)

        return key as ECPublicKey
    }
}
