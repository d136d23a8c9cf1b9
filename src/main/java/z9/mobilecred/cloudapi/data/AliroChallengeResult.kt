/*
 * A data class with one mutable nonce string that defaults to empty.
 */
package z9.mobilecred.cloudapi.data

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.SERIALIZATION)
data class AliroChallengeResult(
    var nonce: String = "",
)
