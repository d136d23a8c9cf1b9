package z9.drivers.z9lockio.protocol

/**
 * Type of request information that is being made by the lock to another system for decision-making
 */
enum class LockHostGrantReqType {
    /**
     * Wire values are ordinals: NONE=0, CRED_READ=1. Appending keeps existing values stable.
     */
    NONE,
    CRED_READ;
}
