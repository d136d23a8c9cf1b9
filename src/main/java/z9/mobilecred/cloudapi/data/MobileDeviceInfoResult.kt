/*
 * Device details: an administrator flag that defaults to false, and an optional rebrandingCode
 * that is null by default.
 */
package z9.mobilecred.cloudapi.data

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.SERIALIZATION)
data class MobileDeviceInfoResult(
    val administrator: Boolean = false,
    val rebrandingCode: Int? = null
)
