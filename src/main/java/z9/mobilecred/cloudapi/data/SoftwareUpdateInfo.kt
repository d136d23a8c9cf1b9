/*
 * Describes one software update entry; every field has a default, so an instance can be built
 * without arguments.
 */
package z9.mobilecred.cloudapi.data

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(NoObfuscateReason.SERIALIZATION)
data class SoftwareUpdateInfo (
        var unid: Int = 0,
        val version: String = "",
        val filename: String = "",
        val size: Int = 0,
        val model: Int = 0
    )
