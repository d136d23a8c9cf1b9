package z9.mobilecred.cloudapi.data

import java.io.Serializable
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

/**
 * The primary constructor is private, so the no-arg one below is the only public way to build
 * this.
 */
@NoObfuscate(NoObfuscateReason.SERIALIZATION)
data class NOCPayload @Suppress("unused") private constructor (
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
