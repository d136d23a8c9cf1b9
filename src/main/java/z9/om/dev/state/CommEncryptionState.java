/*
 * Has one constant, so a value of this type is either ENCRYPTED or null.
 */
package z9.om.dev.state;

/** Whether communication with a device is encrypted. */
public enum CommEncryptionState {
    ENCRYPTED
}
