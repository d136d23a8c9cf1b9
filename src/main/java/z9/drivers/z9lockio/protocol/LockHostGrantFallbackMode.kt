package z9.drivers.z9lockio.protocol

/**
 * Method to be used when a grant-decision cannot be had from a host-system
 */
enum class LockHostGrantFallbackMode {
    /**
     * Wire values are ordinals: NONE=0, DENY=1, LOCAL_DECISION=2. NONE is also what out-of-range
     * values fall back to.
     */
    NONE,
    DENY,
    LOCAL_DECISION
}
