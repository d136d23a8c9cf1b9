/*
 * Issues one-time passwords for a mobile ID and checks them, keeping them in whichever
 * OTPRecordsBackingStore is passed in. generateOTP stores a record under the mobile ID with a
 * fifteen-minute lifetime. verifyOTP takes that record out before comparing, so after any check,
 * right or wrong, a new code must be generated.
 */
package z9.webapp.auth

import java.security.SecureRandom
import java.util.Date

import org.apache.logging.log4j.Logger

import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    OTPMgr::class.java,
    "z9.webapp.auth", "OTPMgr"
)

/**
 * 15 minutes, the time the OTP message tells its reader.
 */
private const val OTP_TTL_SECONDS = 15 * 60

/**
 * Issues six-digit one-time passwords per mobileId and checks them. Each OTP can be checked once:
 * the check consumes it, whether it matches or not.
 *
 * usePushToken is taken as the caller passes it; nothing in this program reads it.
 */
class OTPMgr(
    private val otpRecordsBackingStore: OTPRecordsBackingStore,
    usePushToken: Boolean,
) {

    private val random = SecureRandom()

    /**
     * Issues a new OTP for this mobileId, replacing any earlier one.
     */
    fun generateOTP(mobileIdStr: String): OTPRecord {
        // nextInt(1_000_000) gives 0 to 999999 and %06d pads with zeros, so 42 becomes "000042"
        // and every code has six digits.
        val otp = String.format("%06d", random.nextInt(1_000_000))
        // 900 seconds times 1000L is computed as a Long, which puts the expiry 900000 ms after
        // now.
        val otpRecord = OTPRecord(otp, Date(System.currentTimeMillis() + OTP_TTL_SECONDS * 1000L))
        otpRecordsBackingStore.put(mobileIdStr, otpRecord, OTP_TTL_SECONDS)
        return otpRecord
    }

    /**
     * True if otp is the unexpired OTP last issued for this mobileId. Consumes it.
     */
    fun verifyOTP(mobileIdStr: String, otp: String): Boolean {
        val otpRecord = otpRecordsBackingStore.remove(mobileIdStr)
        if (otpRecord == null) {
            logger.info("verifyOTP: mobileId=$mobileIdStr: no OTP issued")
            return false
        }
        // Checked here as well as by the store, because the local store's remove returns a record
        // whatever its expires.
        if (otpRecord.expires.before(Date())) {
            logger.info("verifyOTP: mobileId=$mobileIdStr: expired (expires=${otpRecord.expires})")
            return false
        }
        if (otpRecord.otp != otp) {
            logger.info("verifyOTP: mobileId=$mobileIdStr: mismatch")
            return false
        }
        return true
    }
}
