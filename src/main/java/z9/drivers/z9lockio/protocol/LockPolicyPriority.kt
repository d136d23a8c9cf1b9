/*
 * Priority levels are sent on the wire as their ordinals, so declaration order matters.
 */
package z9.drivers.z9lockio.protocol

enum class LockPolicyPriority {
        DEFAULT, SCHEDULE, POLICY_OVERRIDE, MANUAL_OVERRIDE, EMERGENCY
    }
