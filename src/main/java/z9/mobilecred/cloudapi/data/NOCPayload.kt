package z9.mobilecred.cloudapi.data

import java.io.Serializable
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

/**
 * The publisher builds each payload with the primary constructor; the no-arg one below is for
 * deserialization.
 */
@NoObfuscate(NoObfuscateReason.SERIALIZATION)
data class NOCPayload @Suppress("unused") constructor (
    val classification: NOCPayloadClassification,
    val lockId: ULong,
    val nocId: ULong,
    var opaque: Boolean,
    val content: String
) : Serializable {
    /**
     * Yields NONE, zero ids, false and empty content.
     */
    @Suppress("unused")
    constructor() : this(NOCPayloadClassification.NONE, 0u, 0u, false, "")
}
