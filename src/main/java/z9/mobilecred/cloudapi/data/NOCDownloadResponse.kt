/*
 * Response pairing a delete list of unsigned 64-bit values with an add list of NOCPayload entries,
 * both empty by default.
 */
package z9.mobilecred.cloudapi.data

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.SERIALIZATION)
data class NOCDownloadResponse(
    val delete: List<ULong> = mutableListOf(),
    val add: List<NOCPayload> = mutableListOf()
)
