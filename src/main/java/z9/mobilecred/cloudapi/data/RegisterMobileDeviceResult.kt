/*
 * Carries the publicKey string; unlike its siblings it has no default value.
 */
package z9.mobilecred.cloudapi.data

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(NoObfuscateReason.SERIALIZATION)
data class RegisterMobileDeviceResult(val publicKey: String)
