/*
 * One lock's details as listed by the cloud API; every property has a default, so a no-argument
 * constructor exists, and the time-zone fields may stay null.
 */
package z9.mobilecred.cloudapi.data

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.SERIALIZATION)
data class LockInfo(
    var unid: Int = 0,
    var name: String = "",
    var serialNumber: String = "",
    val model: Int = 0,
    val paired: Boolean = false,
    val timeZone: String? = null,
    val ignoreDaylightSavings: Boolean? = null)
