/*
 * Keeps OTP records in a DistributedCache under keys such as "otp:5551234" for the mobile ID
 * "5551234", and passes put's ttlSeconds on to set. remove always deletes the key, and it reports
 * anything other than an OTPRecord as no record.
 */
package z9.webapp.auth

import java.io.InvalidClassException

import org.apache.logging.log4j.Logger

import z9.drivers.redis.DistributedCache
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    OTPRecordsBackingStoreImpl_DistributedCache::class.java,
    "z9.webapp.auth", "OTPRecordsBackingStoreImpl_DistributedCache"
)

private const val KEY_PREFIX = "otp:"

/**
 * [OTPRecordsBackingStore] backed by any DistributedCache implementation.
 *
 * Key: `otp:<mobileId>`. Value stored via DistributedCache is a Java-serializable [OTPRecord].
 */
class OTPRecordsBackingStoreImpl_DistributedCache(
    private val distributedCache: DistributedCache
) : OTPRecordsBackingStore {

    override fun put(mobileIdStr: String, otpRecord: OTPRecord, ttlSeconds: Int) {
        distributedCache.set("$KEY_PREFIX$mobileIdStr", otpRecord, ttlSeconds)
    }

    override fun remove(mobileIdStr: String): OTPRecord? {
        val key = "$KEY_PREFIX$mobileIdStr"
        // A wrong type or an unreadable serialized class counts as no record. The entry is dropped
        // in every case.
        val value = try {
            distributedCache.get(key)
        } catch (e: InvalidClassException) {
            // Java deserialization throws InvalidClassException when the stored class no longer
            // matches the loaded one, for example after a changed serialVersionUID.
            logger.error("remove: $key: invalid class in cache: $e")
            null
        }
        // The key is removed after the read and before the type check, so a bad entry is not read
        // again on the next attempt.
        distributedCache.remove(key)
        if (value != null && value !is OTPRecord) {
            logger.error("remove: $key: unexpected type in cache: ${value.javaClass.name}")
            return null
        }
        // At this point value is either null or an OTPRecord, so the cast cannot fail.
        return value as OTPRecord?
    }
}
