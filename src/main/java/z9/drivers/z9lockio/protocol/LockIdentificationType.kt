/*
 * Kinds of party a LockIdentification names; sent as the entry's ordinal.
 */
package z9.drivers.z9lockio.protocol

enum class LockIdentificationType {
  NONE,
  LOCK,
  HUB_CONTROLLER,
  MOBILE,
  AUTHORITATIVE_SOURCE
}
