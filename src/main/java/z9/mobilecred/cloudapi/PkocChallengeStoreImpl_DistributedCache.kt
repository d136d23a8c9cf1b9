package z9.mobilecred.cloudapi

import java.io.InvalidClassException
import java.util.Date

import org.apache.logging.log4j.Logger

import z9.drivers.redis.DistributedCache
import z9.util.UnobfuscatedLoggerFactory

private val challengeStoreLogger: Logger = UnobfuscatedLoggerFactory.getLogger(
    PkocChallengeStoreImpl_DistributedCache::class.java,
    "z9.mobilecred.cloudapi", "PkocChallengeStoreImpl_DistributedCache"
)

private const val KEY_PREFIX = "pkocChallenge:"

/**
 * [PkocChallengeStore] backed by any DistributedCache implementation.
 *
 * Key: `pkocChallenge:<mobileId>`. Value stored via DistributedCache is a
 * Java-serializable [PkocChallengeRecord].
 */
class PkocChallengeStoreImpl_DistributedCache(
    private val distributedCache: DistributedCache
) : PkocChallengeStore {

    override fun put(mobileIdStr: String, nonceHex: String, ttlSeconds: Int) {
        val key = "$KEY_PREFIX$mobileIdStr"
        // Multiplying by 1000L widens to Long first, so large TTLs cannot overflow Int; for
        // example, 300 becomes 300000 ms.
        val expires = Date(System.currentTimeMillis() + ttlSeconds * 1000L)
        // The expiry is also stored in the record and checked on read, so an entry the cache still
        // returns after its time is rejected.
        distributedCache.set(key, PkocChallengeRecord(nonceHex, expires), ttlSeconds)
        if (challengeStoreLogger.isDebugEnabled) {
            challengeStoreLogger.debug("put: $key (ttl=${ttlSeconds}s)")
        }
    }

    override fun verifyAndConsume(mobileIdStr: String, presentedNonceHex: String): Boolean {
        val key = "$KEY_PREFIX$mobileIdStr"
        // The record is read and removed in one step, so the challenge is single-use even if the
        // checks below fail, and two calls at once cannot both take it. A wrong type or an
        // unreadable serialized class counts as no challenge.
        val record = try {
            (distributedCache.getAndRemove(key)
                ?: return false.also { challengeStoreLogger.info("verifyAndConsume: $key not present") }) as PkocChallengeRecord
        } catch (e: ClassCastException) {
            challengeStoreLogger.error("verifyAndConsume: $key: unexpected type in cache: $e")
            return false
        } catch (e: InvalidClassException) {
            challengeStoreLogger.error("verifyAndConsume: $key: invalid class in cache: $e")
            return false
        }
        if (record.expires.before(Date())) {
            challengeStoreLogger.info("verifyAndConsume: $key: expired (expires=${record.expires})")
            return false
        }
        // This is an exact, case-sensitive match, so the hex casing must be the same as the nonce
        // given to put.
        if (record.nonceHex != presentedNonceHex) {
            challengeStoreLogger.info("verifyAndConsume: $key: nonce mismatch")
            return false
        }
        if (challengeStoreLogger.isDebugEnabled) {
            challengeStoreLogger.debug("verifyAndConsume: $key: ok")
        }
        return true
    }
}
