/*
 * Declares the storage the tracker relies on, keyed by lock id, mobile id, content hash, database
 * change request id and payload id.
 */
package z9.mobilecred.cloudapi

import z9.drivers.z9lockio.protocol.LockEvtIdentifierRange

interface NOCPayloadTrackerBackingStore {
    fun removeByLockId(lockId: ULong, logPrefix: String)
    fun getWasAlreadyDownloadedByMobileDevice(contentHash: String, mobileId: ULong): Boolean
    fun setDownloadedByMobileDevice(r: NOCPayloadRecord)
    /**
     * Returns whether a stored record matched the request id; the tracker warns only when no id in
     * an upload matched.
     */
    fun setConfirmedProcessedByLock(dbChangeRequestId: Long, logPrefix: String): Boolean
    fun getReadyToDeleteOnMobileDevice(nocIds: List<ULong>, logPrefix: String): List<ULong>
    fun addEvtConsumeRanges(
        lockId: ULong,
        lockEvtIdentifierRanges: List<LockEvtIdentifierRange>,
        priority: Boolean
    )
    fun getLockEvtConsumeRanges(lockId: ULong, priority: Boolean): List<LockEvtIdentifierRange>
}
