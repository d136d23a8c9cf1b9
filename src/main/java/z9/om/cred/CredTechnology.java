/*
 * Values for CardPinTemplate.credTechnology, saved by constant name, so renaming a constant breaks
 * stored rows.
 */
package z9.om.cred;

/** Technology a credential is presented with. */
public enum CredTechnology {
    ANY,
    PROX_ANY,
    BLE_ANY,
    NFC_ANY,
    DESFIRE_ANY,
    ICLASS_ANY,
    BLE_WAVELYNX,
    BLE_Z9_LOCK,
    NFC_GOOGLE,
    NFC_APPLE,
    NFC_WAVELYNX,
    DESFIRE_LEAF,
    DESFIRE_UID,
    ICLASS_FULL,
    ICLASS_UID,
    Z9_LOCK,
    PKOC,
    BLE_ALIRO
}
