/*
 * Holds a delete list of unsigned 64-bit ids, empty unless supplied.
 */
package z9.mobilecred.cloudapi.data

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(NoObfuscateReason.SERIALIZATION)
data class NOCUploadResponse(val delete: MutableList<ULong> = mutableListOf())
