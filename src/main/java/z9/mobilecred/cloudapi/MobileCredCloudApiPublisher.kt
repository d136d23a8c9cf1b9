package z9.mobilecred.cloudapi

import java.util.Base64
import org.apache.logging.log4j.Logger
import z9.drivers.z9lockio.protocol.LockVersionNumber
import z9.util.UnobfuscatedLoggerFactory

internal val logger: Logger = UnobfuscatedLoggerFactory.getLogger(MobileCredCloudApiPublisher::class.java,
        "z9.mobilecred.cloudapi", "MobileCredCloudApiPublisher")

private const val CHECK_DUPLICATE_EVTS = true
private const val SEND_GROUPED_CREDENTIAL_ELEMENT_TO_LOCK_WITH_NO_ACCESS = false
private const val ACCEPT_LOCK_EVT_BATCH_FROM_MOBILE_ORIGIN = true
/**
 * 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
 */
private const val REPORT_LOCK_ONLINE_IF_SEEN_RECENTLY_MS = 1 * 24 * 60 * 60 * 1000L
private const val LOG_OTP = true

private const val REQUIRE_CRED_TECHNOLOGY_BLE_Z9_LOCK = true

private const val PERIODIC_DEV_STATE_INTERVAL_MINUTES = 15

/**
 * A null phone number gives an empty prefix, so log lines never show "null".
 */
internal fun logPrefix(phoneNumber: String?): String = if (phoneNumber == null) "" else "[MobileDevice $phoneNumber]"

/**
 * Standard Base64 with padding, for example 3 bytes become 4 characters and 1 byte becomes 4.
 */
internal fun ByteArray.toBase64(): String = String(Base64.getEncoder().encode(this))

internal fun toVersionStr(v: LockVersionNumber): String = "${v.major}.${v.minor}.${v.revision}"
