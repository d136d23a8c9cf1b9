/*
 * Wraps a list of software update entries; the list defaults to empty.
 */
package z9.mobilecred.cloudapi.data

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(NoObfuscateReason.SERIALIZATION)
data class SoftwareUpdateInfoListResult (
    val list: List<SoftwareUpdateInfo> = mutableListOf()
)
