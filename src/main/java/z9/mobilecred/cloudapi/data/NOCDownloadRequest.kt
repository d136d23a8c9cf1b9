/*
 * Request carrying onMobileDevice, a list of unsigned 64-bit values that is empty by default.
 */
package z9.mobilecred.cloudapi.data

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.SERIALIZATION)
data class NOCDownloadRequest(
    val onMobileDevice: List<ULong> = mutableListOf(),
)
