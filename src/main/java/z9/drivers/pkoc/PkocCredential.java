/*
 * Static helpers over a credential's elliptic-curve public key. verify rejects any signature that
 * is not exactly 64 bytes before calling the JDK, then checks it as SHA-256 ECDSA. Any
 * GeneralSecurityException, such as from a malformed signature or an unusable key, gives false
 * instead of an exception. extract keeps the low bits of the key's X coordinate and right-aligns
 * them in a byte array of fixed size.
 */
package z9.drivers.pkoc;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;

/**
 * PKOC (Public Key Open Credential) helpers: checking a signature made by the credential's
 * P-256 key, and the credential number PKOC takes from that key.
 */
public final class PkocCredential {

    // Raw R||S: two 32-byte big-endian integers
    private static final int RAW_SIGNATURE_LENGTH = 64;

    private PkocCredential() {
    }

    /**
     * True when signature is a 64-byte raw R||S ECDSA P-256 signature (SHA-256) over data made
     * with the private key of publicKey; false for any other signature.
     */
    public static boolean verify(byte[] data, byte[] signature, ECPublicKey publicKey) {
        if (signature == null || signature.length != RAW_SIGNATURE_LENGTH) {
            return false;
        }
        try {
            // The P1363 form of the JDK's ECDSA takes R||S as is, without DER.
            Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
            verifier.initVerify(publicKey);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * The credential number of publicKey: the low bitLength bits of its X coordinate, as
     * big-endian bytes, (bitLength + 7) / 8 of them. For example, 75 bits give 10 bytes whose
     * top 5 bits are 0.
     */
    public static byte[] extract(ECPublicKey publicKey, int bitLength) {
        BigInteger x = publicKey.getW().getAffineX();
        // The mask is 2^bitLength − 1, for example 0x7FF for 11 bits; because it is non-negative,
        // low is too.
        BigInteger low = x.and(BigInteger.ONE.shiftLeft(bitLength).subtract(BigInteger.ONE));

        byte[] out = new byte[(bitLength + 7) / 8];
        byte[] raw = low.toByteArray();
        // toByteArray may carry one leading 0x00 sign byte, which the copy leaves out.
        int n = Math.min(raw.length, out.length);
        // Copying from the end right-aligns the value. With bitLength 16 and a low part of 5, raw
        // is the single byte 05, written to the last slot while the first slot stays 0.
        System.arraycopy(raw, raw.length - n, out, out.length - n, n);
        return out;
    }
}
