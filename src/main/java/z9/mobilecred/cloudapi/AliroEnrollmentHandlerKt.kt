package z9.mobilecred.cloudapi

// Prefix used to construct the encryption key identifier for an Aliro-enrolled card.
const val ENCRYPTION_KEY_IDENTIFIER_PREFIX_ALIRO = "ALIRO_"

// Prefixes for the signed data of an enrollment and an unenrollment.
private const val ALIRO_ENROLLMENT_SIGNATURE_PREFIX = "ALIRO-ENROLL|"
/**
 * The trailing "|" separates each prefix from the data appended after it.
 */
private const val ALIRO_UNENROLLMENT_SIGNATURE_PREFIX = "ALIRO-UNENROLL|"

// TTL for a pending enrollment challenge, in seconds.
private const val ALIRO_CHALLENGE_TTL_SECONDS = 300
