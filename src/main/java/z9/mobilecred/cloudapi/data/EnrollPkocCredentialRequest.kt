/*
 * Holds the same three mutable string fields as the Aliro request, named for a PKOC public key,
 * each defaulting to empty.
 */
package z9.mobilecred.cloudapi.data

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.SERIALIZATION)
data class EnrollPkocCredentialRequest(
    var pkocPublicKey: String = "",
    var signature: String = "",
    var nonce: String = "",
)
