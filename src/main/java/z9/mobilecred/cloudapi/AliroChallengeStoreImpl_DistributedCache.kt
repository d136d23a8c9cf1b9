/*
 * Keeps one enrollment nonce per mobile id in a distributed cache, under "aliroChallenge:" plus
 * the id. The cache TTL and the record's own expiry both come from ttlSeconds. A later put for the
 * same id replaces the earlier nonce. verifyAndConsume takes the record out first, then checks its
 * type, expiry and nonce in that order, and returns false at the first failure.
 */
package z9.mobilecred.cloudapi

import java.io.InvalidClassException
import java.util.Date

import org.apache.logging.log4j.Logger

import z9.drivers.redis.DistributedCache
import z9.util.UnobfuscatedLoggerFactory

private val challengeStoreLogger: Logger = UnobfuscatedLoggerFactory.getLogger(AliroChallengeStoreImpl_DistributedCache::class.java, "z9.mobilecred.cloudapi", "AliroChallengeStoreImpl_DistributedCache")

private const val KEY_PREFIX = "aliroChallenge:"

class AliroChallengeStoreImpl_DistributedCache(
  private val distributedCache: DistributedCache
) : AliroChallengeStore {

  override fun put(mobileIdStr: String, nonceHex: String, ttlSeconds: Int) {
    val key = KEY_PREFIX + mobileIdStr
    // The 1000L makes the product a Long, so 300 seconds gives 300000 ms with no Int overflow.
    val expires = Date(System.currentTimeMillis() + ttlSeconds * 1000L)
    distributedCache.set(key, AliroChallengeRecord(nonceHex, expires), ttlSeconds)
    if(challengeStoreLogger.isDebugEnabled) {
      challengeStoreLogger.debug("put: " + key + " (ttl=" + ttlSeconds + "s)")
    }
  }

  override fun verifyAndConsume(mobileIdStr: String, presentedNonceHex: String): Boolean {
    val key = KEY_PREFIX + mobileIdStr
    val record: AliroChallengeRecord
    try {
      // Read and removed in one step: single-use whatever the outcome below, and two calls at
      // once cannot both take the record.
      val cached = distributedCache.getAndRemove(key)
      if(cached == null) {
        challengeStoreLogger.info("verifyAndConsume: " + key + " not present")
        return false
      } else {
        record = cached as AliroChallengeRecord
      }
    } catch (e: ClassCastException) {
      challengeStoreLogger.error("verifyAndConsume: " + key + ": unexpected type in cache: " + e)
      return false
    } catch (e: InvalidClassException) {
      challengeStoreLogger.error("verifyAndConsume: " + key + ": invalid class in cache: " + e)
      return false
    }

    // Expiry is checked against the record's own time, so a record that the cache still hands back
    // after that moment is refused.
    if(record.expires.before(Date())) {
      challengeStoreLogger.info("verifyAndConsume: " + key + ": expired (expires=" + record.expires + ")")
      return false
    }
    // Exact string match: hex that differs only in letter case fails.
    if(record.nonceHex != presentedNonceHex) {
      challengeStoreLogger.info("verifyAndConsume: " + key + ": nonce mismatch")
      return false
    }
    if(challengeStoreLogger.isDebugEnabled) {
      challengeStoreLogger.debug("verifyAndConsume: " + key + ": ok")
    }
    return true
  }
}
