/*
 * Wraps a list of LockInfo entries, which is empty by default.
 */
package z9.mobilecred.cloudapi.data

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.SERIALIZATION)
data class LockInfoListResult(
    val list: List<LockInfo> = mutableListOf())
