/*
 * Holds onMobileDevice, a mutable list of unsigned 64-bit ids, empty by default.
 */
package z9.mobilecred.cloudapi.data

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(NoObfuscateReason.SERIALIZATION)
data class NOCUploadAvailableRequest(val onMobileDevice: MutableList<ULong> = mutableListOf())
