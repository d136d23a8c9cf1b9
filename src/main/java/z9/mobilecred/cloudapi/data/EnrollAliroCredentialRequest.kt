/*
 * Holds three mutable strings for an Aliro enrollment request: the public key, the signature and
 * the nonce, each defaulting to empty.
 */
package z9.mobilecred.cloudapi.data

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.SERIALIZATION)
data class EnrollAliroCredentialRequest(
    var aliroPublicKey: String = "",
    var signature: String = "",
    var nonce: String = "",
)
