/*
 * Ties one credential element to a lockId, with an opaque content string, a LockCred and a shared
 * secret string. All properties are read-only and have defaults, and the LockCred default is built
 * with its no-argument constructor.
 */
package z9.mobilecred.cloudapi.data

import z9.drivers.z9lockio.protocol.LockCred
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.SERIALIZATION)
data class GroupedCredentialElement(
    val lockId: ULong = 0UL,
    val opaqueContent: String = "",
    val transparentCred: LockCred = LockCred(),
    val sharedSecret: String = "",
)
