/*
 * Holds the result of an Aliro enrollment as an Int and two strings, defaulting to zero and empty,
 * so Kotlin also generates a no-argument constructor.
 */
package z9.mobilecred.cloudapi.data

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.SERIALIZATION)
data class EnrollAliroCredentialResult(
    var credUnid: Int = 0,
    var credNumHex: String = "",
    var accessDocument: String = "",
)
