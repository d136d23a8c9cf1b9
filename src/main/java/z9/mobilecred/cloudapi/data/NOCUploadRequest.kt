/*
 * Wraps the upload list of NOCPayload objects; the list defaults to empty.
 */
package z9.mobilecred.cloudapi.data

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(NoObfuscateReason.SERIALIZATION)
data class NOCUploadRequest(val upload: MutableList<NOCPayload> = mutableListOf())
