/*
 * File categories, sent as one-byte ordinals with NONE as zero.
 */
package z9.drivers.z9lockio.protocol

enum class LockFileCategory { 
    NONE,
    SOFTWARE_UPDATE,
    KEYS,
    LICENSE,
    DIAGNOSTICS,
}
