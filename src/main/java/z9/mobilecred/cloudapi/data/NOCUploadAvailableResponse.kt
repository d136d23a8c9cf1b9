/*
 * Two mutable lists of unsigned 64-bit ids, delete and upload, each defaulting to empty.
 */
package z9.mobilecred.cloudapi.data

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(NoObfuscateReason.SERIALIZATION)
data class NOCUploadAvailableResponse(
    val delete: MutableList<ULong> = mutableListOf(),
    val upload: MutableList<ULong> = mutableListOf(),
)
