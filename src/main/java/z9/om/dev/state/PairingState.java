/*
 * Pairing with the server: PAIRED or UNPAIRED.
 */
package z9.om.dev.state;

/** Whether a device is paired with the server. */
public enum PairingState {
    PAIRED,
    UNPAIRED
}
