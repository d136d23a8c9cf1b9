/*
 * Keeps OTP records in a concurrent map keyed by mobile ID. remove returns whatever is stored,
 * expired or not.
 */
package z9.webapp.auth

import java.util.Date
import java.util.concurrent.ConcurrentHashMap

/**
 * [OTPRecordsBackingStore] held in a map in this process.
 */
class OTPRecordsBackingStoreImpl_Local : OTPRecordsBackingStore {

    private val records = ConcurrentHashMap<String, OTPRecord>()

    override fun put(mobileIdStr: String, otpRecord: OTPRecord, ttlSeconds: Int) {
        // Records past their expiry are dropped here, whether checked again or not.
        val now = Date()
        // ttlSeconds is not read here; each record's own expires decides when this sweep drops it.
        records.values.removeIf { it.expires.before(now) }
        records[mobileIdStr] = otpRecord
    }

    override fun remove(mobileIdStr: String): OTPRecord? {
        return records.remove(mobileIdStr)
    }
}
