package z9.mobilecred.cloudapi

import java.math.BigInteger
import java.security.MessageDigest

object AliroCardNumber {

  /**
   * Derive the 64-bit Aliro card number from a public key (X.509
   * SubjectPublicKeyInfo). Computes SHA-256 over the SPKI bytes, then takes the first 8
   * octets of the digest as an unsigned big-endian value.
   *
   * @param spki the public key as an X.509 SubjectPublicKeyInfo.
   * @return the 64-bit card number as an unsigned BigInteger.
   */
  @JvmStatic
  fun fromPublicKeySpki(spki: ByteArray): BigInteger {
    val digest = MessageDigest.getInstance("SHA-256").digest(spki)
    // Keeps digest bytes 0 to 7. Signum 1 reads them as unsigned, so eight 0xFF bytes give 2^64 -
    // 1, not -1.
    val low8 = digest.copyOf(8)
    return BigInteger(1, low8)
  }
}
