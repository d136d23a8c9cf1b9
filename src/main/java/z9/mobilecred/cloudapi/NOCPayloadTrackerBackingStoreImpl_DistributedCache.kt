package z9.mobilecred.cloudapi

import java.io.InvalidClassException

import org.apache.logging.log4j.Logger

import z9.drivers.redis.DistributedCache
import z9.drivers.z9lockio.protocol.LockEvtIdentifierRange
import z9.util.UnobfuscatedLoggerFactory

/**
 * Module-internal logger shared by all NOCPayloadTrackerBackingStoreImpl_DistributedCache
 * instances.
 */
internal val distributedCacheLogger: Logger = UnobfuscatedLoggerFactory.getLogger(
  NOCPayloadTrackerBackingStoreImpl_DistributedCache::class.java,
  "z9.mobilecred.cloudapi",
  "NOCPayloadTrackerBackingStoreImpl_DistributedCache"
)

/**
 * Every key starts with keyPrefix. The key layout is described in
 * getWasAlreadyDownloadedByMobileDevice.
 */
class NOCPayloadTrackerBackingStoreImpl_DistributedCache(
  private val distributedCache: DistributedCache
) : NOCPayloadTrackerBackingStore {
  private val keyPrefix = "mca:"

  override
  fun removeByLockId(
    lockId: ULong,
    logPrefix: String,
  ) {
    // Only logs. Records for this lock stay in the cache.
    distributedCacheLogger.warn(logPrefix + "removeByLockId not supported for DistributedCache - ignoring attempt to remove by lockId=" + lockId.toString())
  }

  override
  fun getWasAlreadyDownloadedByMobileDevice(contentHash: String, mobileId: ULong): Boolean {
    // keyPrefix+"mobileId-contentHash:$mobileId-$contentHash" =:= nocId.toString()
    //   and
    // keyPrefix+"nocId:${nocId.toString()}" =:= NOCPayloadRecord
    //
    // Implicit in NOCPayloadRecord is
    // keyPrefix+"dbChangeRequestId:${dbChangeRequestId}" =:= nocId.toString()

    val nocIdStr = distributedCache.get(keyPrefix + "mobileId-contentHash:$mobileId-$contentHash") as String? ?: return false
    // A stored value that does not parse as a ULong counts as not downloaded.
    val nocId = nocIdStr.toULongOrNull() ?: return false
    val alreadyStoredRec = distributedCache.get(keyPrefix + "nocId:$nocId")
    return alreadyStoredRec != null
  }

  override
  fun setDownloadedByMobileDevice(r: NOCPayloadRecord) {
    val nocId = r.nocPayload.nocId
    val contentHash = r.contentHash
    val mobileId = r.mobileId
    val dbChangeRequestId = r.dbChangeRequestId?.toULong()

    // Set key nocId:$nocId to the full record
    distributedCache.set(keyPrefix + "nocId:$nocId", r)

    // On a retrieve by contentHash and mobileId, use it to look up the record via nocId
    distributedCache.set(keyPrefix + "mobileId-contentHash:$mobileId-$contentHash", nocId.toString())

    // Lets setConfirmedProcessedByLock() find the nocId from the change request ID.
    dbChangeRequestId?.let { it ->
      distributedCache.set(keyPrefix + "dbChangeRequestId:$it", nocId.toString())
    }
  }

  override
  fun setConfirmedProcessedByLock(dbChangeRequestId: DbChangeRequestId, logPrefix: String): Boolean {
    // Only the single nocId last stored under this change request ID is updated, unlike the
    // in-memory store, which updates every match.
    val nocIdStr = distributedCache.get(keyPrefix + "dbChangeRequestId:$dbChangeRequestId") as String? ?: return false
    val nocId = nocIdStr.toULongOrNull() ?: return false
    val nocRecord = distributedCache.get(keyPrefix + "nocId:$nocId") as NOCPayloadRecord? ?: return false

    val prevState = nocRecord.state
    // This changes only the local copy. The cache sees the change through the set below.
    nocRecord.state = NOCPayloadRecordState.CONFIRMED_PROCESSED_BY_LOCK
    if (distributedCacheLogger.isDebugEnabled) {
      distributedCacheLogger.debug(
        logPrefix + "uploadedByMobileDevice: NOCPayloadRecord with nocId=" + nocRecord.nocPayload.nocId.toString() + ", " +
          "state: " + prevState + " -> " + nocRecord.state
      )
    }
    distributedCache.set(keyPrefix + "nocId:$nocId", nocRecord)

    return true
  }

  override
  fun getReadyToDeleteOnMobileDevice(nocIds: List<ULong>, logPrefix: String): List<ULong> {
    // A nocId is reported as ready to delete if it is not in the cache at all, or if its record has been
    // confirmed as processed by the lock.
    val result = ArrayList<ULong>()
    for (nocId in nocIds) {
      val nocPayloadRecord = distributedCache.get(keyPrefix + "nocId:$nocId") as NOCPayloadRecord?
      if (nocPayloadRecord == null) {
        // Not found, so it is included in the result.
        if (distributedCacheLogger.isDebugEnabled) {
          distributedCacheLogger.debug(logPrefix + "readyToDeleteOnMobileDevice: nocId=" + nocId.toString() + " not found, adding to result")
        }
        result += nocId
        continue
      }

      if (nocPayloadRecord.state != NOCPayloadRecordState.CONFIRMED_PROCESSED_BY_LOCK) {
        continue  // Do not trigger a delete on the mobile device
      }

      if (distributedCacheLogger.isDebugEnabled) {
        distributedCacheLogger.debug(logPrefix + "readyToDeleteOnMobileDevice: nocId=" + nocId.toString() + " state=" + nocPayloadRecord.state + ", adding to result")
      }
      result += nocId
    }
    return result
  }

  override
  fun addEvtConsumeRanges(
    lockId: ULong,
    lockEvtIdentifierRanges: List<LockEvtIdentifierRange>,
    priority: Boolean,
  ) {
    val key = keyPrefix + "lockEvtConsumeRanges:$lockId-$priority"
    // One cache call, so ranges that other callers add at the same time are kept.
    distributedCache.append(key, lockEvtIdentifierRanges)
  }

  override
  fun getLockEvtConsumeRanges(lockId: ULong, priority: Boolean): List<LockEvtIdentifierRange> {
    val key = keyPrefix + "lockEvtConsumeRanges:$lockId-$priority"
    try {
      // The cast throws ClassCastException when the stored value is not an ArrayList.
      // InvalidClassException comes from Java deserialization when the stored class does not match
      // the current one.
      return distributedCache.get(key) as ArrayList<LockEvtIdentifierRange>? ?: emptyList()
    } catch (e: InvalidClassException) {
      distributedCacheLogger.error("get: $key: ${e}", e)
      distributedCacheLogger.warn("Removing invalid class from cache: $key")
      distributedCache.remove(key)  // drop the unreadable entry so later reads start from an empty list
    } catch (e: ClassCastException) {
      distributedCacheLogger.error("get: $key: ${e}", e)
      distributedCacheLogger.warn("Removing invalid class from cache: $key")
      distributedCache.remove(key)  // drop the unreadable entry so later reads start from an empty list
    }
    // Reached only after an unreadable entry has been removed.
    return emptyList()
  }
}
