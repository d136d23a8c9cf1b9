/*
 * Wraps a raw byte array, empty by default.
 */
package z9.mobilecred.cloudapi.data

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(NoObfuscateReason.SERIALIZATION)
data class RebrandingPackageResult(val bytes: ByteArray = byteArrayOf()) {

    /**
     * Prints only the array length, never the bytes themselves.
     */
    override fun toString(): String {
        return "RebrandingPackageResult(bytes.size=${bytes.size})"
    }
}
