/*
 * Values for Cred.lifecycle, stored by name; COMMAND is the only constant.
 */
package z9.om.cred;

/** Lifecycle kind of a credential. */
public enum CredLifecycle {
    COMMAND
}
