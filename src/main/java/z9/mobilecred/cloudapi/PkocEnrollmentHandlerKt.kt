package z9.mobilecred.cloudapi

import java.security.SecureRandom

const val ENCRYPTION_KEY_IDENTIFIER_PREFIX_PKOC = "PKOC_"

/**
 * A single SecureRandom instance is shared, and SecureRandom is thread-safe.
 */
internal val secureRandom = SecureRandom()
internal const val PKOC_ENROLLMENT_SIGNATURE_PREFIX = "PKOC-ENROLL|"
internal const val PKOC_UNENROLLMENT_SIGNATURE_PREFIX = "PKOC-UNENROLL|"
/**
 * 300 seconds, which is five minutes.
 */
internal const val PKOC_CHALLENGE_TTL_SECONDS = 300
