/*
 * File identifiers, sent as one-byte ordinals with NONE as zero.
 */
package z9.drivers.z9lockio.protocol

enum class LockFileIdentifier { 
    NONE,
    DEFAULT,
}
