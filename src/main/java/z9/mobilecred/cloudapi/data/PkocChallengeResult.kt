/*
 * Holds a nonce string that stays reassignable because it is declared var.
 */
package z9.mobilecred.cloudapi.data

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(NoObfuscateReason.SERIALIZATION)
data class PkocChallengeResult(var nonce: String = "")
