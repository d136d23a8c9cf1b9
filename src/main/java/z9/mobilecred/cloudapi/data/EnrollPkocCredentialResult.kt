/*
 * Holds the same shape as the Aliro enrollment result without the access document, with each field
 * defaulting to zero or empty.
 */
package z9.mobilecred.cloudapi.data

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.SERIALIZATION)
data class EnrollPkocCredentialResult(
    var credUnid: Int = 0,
    var credNumHex: String = "",
)
