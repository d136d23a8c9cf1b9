package z9.webapp.auth

/**
 * Store for the one-time passwords issued per mobileId, in this process or in a distributed
 * cache.
 */
interface OTPRecordsBackingStore {
    /**
     * Stores the record for this mobileId for ttlSeconds, replacing any earlier one.
     */
    fun put(mobileIdStr: String, otpRecord: OTPRecord, ttlSeconds: Int)

    /**
     * Removes the record for this mobileId and returns it, or null when there is none.
     */
    fun remove(mobileIdStr: String): OTPRecord?
}
