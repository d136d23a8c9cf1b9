package z9.mobilecred.cloudapi

/**
 * Store for PKOC challenges issued per mobileId.
 */
interface PkocChallengeStore {
    /**
     * Issues a challenge for this mobileId that stays valid for ttlSeconds.
     */
    fun put(mobileIdStr: String, nonceHex: String, ttlSeconds: Int)
    /** True if a live, non-expired challenge with this exact nonce was issued
     *  for this mobileId. Consumes the entry. */
    fun verifyAndConsume(mobileIdStr: String, presentedNonceHex: String): Boolean
}
