/*
 * Lists credential technologies, from the catch-all ANY and the per-family *_ANY values to
 * specific variants.
 */
package z9.drivers.z9lockio.protocol

enum class LockCredTechnology {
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
}
