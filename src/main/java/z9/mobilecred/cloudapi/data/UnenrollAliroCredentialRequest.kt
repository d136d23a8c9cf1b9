/*
 * Request body carrying an Aliro public key, signature and nonce; each string defaults to empty.
 */
package z9.mobilecred.cloudapi.data

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(NoObfuscateReason.SERIALIZATION)
data class UnenrollAliroCredentialRequest (
    var aliroPublicKey: String = "",
    var signature: String = "",
    var nonce: String = ""
)
