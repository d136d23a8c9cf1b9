/*
 * Carries the grouped credentials with an unsigned 64-bit updateId, which defaults to zero
 * alongside an empty list.
 */
package z9.mobilecred.cloudapi.data

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.SERIALIZATION)
data class MobileCredsResult(
    val updateId: ULong = 0u,
    val groupedCredentials: List<GroupedCredential> = mutableListOf())
