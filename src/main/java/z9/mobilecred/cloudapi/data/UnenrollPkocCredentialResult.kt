/*
 * Result holding a PKOC credential unid, which defaults to zero.
 */
package z9.mobilecred.cloudapi.data

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(NoObfuscateReason.SERIALIZATION)
data class UnenrollPkocCredentialResult (
    var credUnid: Int = 0
)
