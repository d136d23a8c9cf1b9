/*
 * Keeps, in memory, the records of payloads that mobile devices have downloaded, and the event
 * ranges to consume for each lock. setDownloadedByMobileDevice files a record by nocId and indexes
 * it by mobileId and content hash, and getWasAlreadyDownloadedByMobileDevice follows that index
 * back to the record. setConfirmedProcessedByLock moves matching records to
 * CONFIRMED_PROCESSED_BY_LOCK, which getReadyToDeleteOnMobileDevice then reports, and
 * removeByLockId drops a lock's records. Every method does its map work while holding the one
 * ReentrantLock, so no two threads read or change the three maps at once.
 */
package z9.mobilecred.cloudapi

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import org.apache.logging.log4j.Logger

import z9.drivers.z9lockio.protocol.LockEvtIdentifierRange
import z9.util.UnobfuscatedLoggerFactory

// Logger for NOCPayloadTrackerBackingStoreImpl
internal val implLogger: Logger = UnobfuscatedLoggerFactory.getLogger(
  NOCPayloadTrackerBackingStoreImpl::class.java,
  "z9.mobilecred.cloudapi",
  "NOCPayloadTrackerBackingStoreImpl"
)

class NOCPayloadTrackerBackingStoreImpl : NOCPayloadTrackerBackingStore {
  // Holds the records themselves; the content hash index only points into this map, so an index
  // entry whose nocId is gone here counts as not downloaded.
  private val byNocId = HashMap<ULong, NOCPayloadRecord>()
  private val contentHashToNocId = HashMap<ULong, HashMap<String, ULong>>() // mobileID => { contentHash => nocId }
  // Keyed by lockId and the priority flag, so priority and non-priority ranges for one lock live
  // in separate lists.
  private val evtConsumeRangesByLockId = HashMap<Pair<ULong, Boolean>, ArrayList<LockEvtIdentifierRange>>()
  private val guard = ReentrantLock()

  override
  fun removeByLockId(
    lockId: ULong,
    logPrefix: String,
  ) {
    guard.withLock {
      // Ids and hashes are collected first and removed after the scan, since removing from byNocId
      // while iterating its values would throw ConcurrentModificationException.
      val nocIdsToRemove = ArrayList<ULong>()
      val contentHashesToRemove = ArrayList<String>()
      byNocId.values.forEach { nocPayloadRecord ->
        if (nocPayloadRecord.lockId != lockId) { return@forEach }
        nocIdsToRemove += nocPayloadRecord.nocPayload.nocId
        contentHashesToRemove += nocPayloadRecord.contentHash
        implLogger.info(logPrefix + "clearByDoor: removing NOCPayloadRecord with nocId=" + nocPayloadRecord.nocPayload.nocId.toString())
      }

      nocIdsToRemove.forEach { byNocId.remove(it) }
      // Each hash is removed from every mobileId's map, not just the map of the removed record's
      // own mobileId.
      contentHashesToRemove.forEach { contentHash ->
        contentHashToNocId.forEach { (_, v) -> v.remove(contentHash) }
      }
    }
  }

  override
  fun getWasAlreadyDownloadedByMobileDevice(contentHash: String, mobileId: ULong): Boolean {
    return guard.withLock {
      val hash = contentHashToNocId[mobileId] ?: return@withLock false
      val nocId = hash[contentHash] ?: return@withLock false
      // The index hit counts only if a record is still stored under that nocId.
      val alreadyStoredRec = byNocId[nocId]
      alreadyStoredRec != null
    }
  }

  override
  fun setDownloadedByMobileDevice(r: NOCPayloadRecord) {
    val nocId = r.nocPayload.nocId
    val contentHash = r.contentHash
    val mobileId = r.mobileId

    guard.withLock {
      byNocId[nocId] = r
      if (contentHashToNocId[mobileId] == null) {
        contentHashToNocId[mobileId] = HashMap()
      }
      // A second record with the same mobileId and hash replaces the nocId here, while the earlier
      // record stays in byNocId.
      contentHashToNocId[mobileId]!![contentHash] = r.nocPayload.nocId
    }
  }

  override
  fun setConfirmedProcessedByLock(dbChangeRequestId: DbChangeRequestId, logPrefix: String): Boolean {
    var anyMatch = false
    guard.withLock {
      // Linear scan to find every payload with a matching change request ID.
      byNocId.values.forEach { nocPayloadRecord ->
        if (nocPayloadRecord.dbChangeRequestId == null) { return@forEach }
        if (nocPayloadRecord.dbChangeRequestId != dbChangeRequestId) { return@forEach }
        anyMatch = true

        val prevState = nocPayloadRecord.state
        // The state is changed in place on the stored object, so nothing has to be put back into
        // byNocId.
        nocPayloadRecord.state = NOCPayloadRecordState.CONFIRMED_PROCESSED_BY_LOCK
        if (implLogger.isDebugEnabled) {
          implLogger.debug(
            logPrefix + "uploadedByMobileDevice: NOCPayloadRecord with nocId=" + nocPayloadRecord.nocPayload.nocId.toString() + ", " +
              "state: " + prevState + " -> " + nocPayloadRecord.state
          )
        }
      }
    }

    return anyMatch
  }

  override
  fun getReadyToDeleteOnMobileDevice(nocIds: List<ULong>, logPrefix: String): List<ULong> {
    // A nocId is reported as ready to delete if it is not tracked here at all, or if its record has been
    // confirmed as processed by the lock.
    val result = ArrayList<ULong>()
    guard.withLock {
      for (nocId in nocIds) {
        val nocPayloadRecord = byNocId[nocId]
        // With nocIds [5, 7], where 5 is unknown and 7 is not yet confirmed, the result is [5].
        if (nocPayloadRecord == null) {
          // Not found, so it is included in the result.
          if (implLogger.isDebugEnabled) {
            implLogger.debug(logPrefix + "readyToDeleteOnMobileDevice: nocId=" + nocId.toString() + " not found, adding to result")
          }
          result += nocId
          continue
        }

        if (nocPayloadRecord.state != NOCPayloadRecordState.CONFIRMED_PROCESSED_BY_LOCK) {
          continue  // Do not trigger a delete on the mobile device
        }

        if (implLogger.isDebugEnabled) {
          implLogger.debug(logPrefix + "readyToDeleteOnMobileDevice: nocId=" + nocId.toString() + " state=" + nocPayloadRecord.state + ", adding to result")
        }
        result += nocId
      }
    }
    return result
  }

  override
  fun addEvtConsumeRanges(
    lockId: ULong,
    lockEvtIdentifierRanges: List<LockEvtIdentifierRange>,
    priority: Boolean,
  ) {
    guard.withLock {
      val key = Pair(lockId, priority)
      if (!evtConsumeRangesByLockId.containsKey(key)) {
        evtConsumeRangesByLockId[key] = ArrayList()
      }

      // The non-null assertion holds because the key was just added under the same lock.
      val existing = evtConsumeRangesByLockId[key]!!
      // Ranges are appended with no duplicate check, so adding the same range twice stores it
      // twice.
      existing.addAll(lockEvtIdentifierRanges)
    }
  }

  override
  fun getLockEvtConsumeRanges(lockId: ULong, priority: Boolean): List<LockEvtIdentifierRange> {
    return guard.withLock {
      // A copy, so the caller never iterates the list that addEvtConsumeRanges changes.
      evtConsumeRangesByLockId[Pair(lockId, priority)]?.toList() ?: emptyList()
    }
  }
}
