package z9.mobilecred.cloudapi.crypto

/**
 * secp256r1 is the P-256 curve that ES256 uses, which matches the 256-bit size below.
 */
const val ENCRYPTION_KEY_ALGORITHM = "PUBLIC_EC_secp256r1"

const val ENCRYPTION_KEY_SIZE = 256

const val ENCRYPTION_KEY_IDENTIFIER_PREFIX = "MOBILE_DEVICE_"
