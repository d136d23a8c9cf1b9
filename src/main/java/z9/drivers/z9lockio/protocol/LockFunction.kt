/*
 * Lock function choices; NONE is first and has ordinal zero.
 */
package z9.drivers.z9lockio.protocol

enum class LockFunction { 
    NONE,
    OFFICE,
    APARTMENT,
    CLASSROOM,
    PRIVACY,
}
