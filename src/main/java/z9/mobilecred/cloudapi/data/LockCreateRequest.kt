/*
 * Request body for creating a lock; every parameter has a default, so it can be built with no
 * arguments.
 */
package z9.mobilecred.cloudapi.data

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.SERIALIZATION)
data class LockCreateRequest(
    var name: String = "",
    var serialNumber: String = "",
    val model: Int = 0,
    val timeZone: String? = null,
    val ignoreDaylightSavings: Boolean? = null)
