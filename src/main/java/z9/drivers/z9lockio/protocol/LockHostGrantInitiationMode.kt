package z9.drivers.z9lockio.protocol

/**
 * Switch for enabling/disabling the syncronous proposal of decisions (grants) from an external system
 */
enum class LockHostGrantInitiationMode {
    /**
     * Wire values are ordinals: NEVER=0, UNKNOWN_CRED=1, ALWAYS=2. NEVER is the default and the
     * out-of-range fallback.
     */
    NEVER,
    UNKNOWN_CRED,
    ALWAYS;
}
