package z9.mobilecred.cloudapi

/**
 * In the distributed-cache store, a found challenge is removed even when the check fails, so any
 * retry needs a new put.
 */
interface AliroChallengeStore {

  /**
   * Store a fresh enrollment challenge for the given mobile id.
   *
   * @param mobileIdStr the mobile id.
   * @param nonceHex the challenge, as a hex-encoded nonce.
   * @param ttlSeconds how long the challenge stays valid, in seconds.
   */
  fun put(mobileIdStr: String, nonceHex: String, ttlSeconds: Int)

  /**
   * Verify a presented nonce against the stored challenge for the given mobile id and
   * consume the challenge on success (single-use).
   *
   * @return true if a valid, unexpired, matching challenge existed and was consumed.
   */
  fun verifyAndConsume(mobileIdStr: String, presentedNonceHex: String): Boolean
}
