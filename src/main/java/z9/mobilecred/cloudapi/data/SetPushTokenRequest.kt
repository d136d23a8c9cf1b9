/*
 * Carries a single pushToken string, which defaults to empty when omitted.
 */
package z9.mobilecred.cloudapi.data

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(NoObfuscateReason.SERIALIZATION)
data class SetPushTokenRequest(val pushToken: String = "")
