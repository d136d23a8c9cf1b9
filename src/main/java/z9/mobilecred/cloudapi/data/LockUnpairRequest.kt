/*
 * Request naming the lock to unpair by its unid, which defaults to zero.
 */
package z9.mobilecred.cloudapi.data

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.SERIALIZATION)
data class LockUnpairRequest(
    var unid: Int = 0
)
