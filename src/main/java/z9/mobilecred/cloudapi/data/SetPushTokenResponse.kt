/*
 * Pairs a success flag, false by default, with a mobileId string, empty by default.
 */
package z9.mobilecred.cloudapi.data

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(NoObfuscateReason.SERIALIZATION)
data class SetPushTokenResponse(val success: Boolean = false, val mobileId: String = "")
