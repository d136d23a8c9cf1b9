/*
 * Holds thirteen on/off switches, one for each credential technology family or variant, and moves
 * them through the protocol Serializer and Deserializer as a flat run of booleans. serialize and
 * deserialize walk the fields in the same fixed order, so that order is the wire layout: decoding
 * with deserialize gives back the flags that serialize wrote. toString lists the same fields in
 * the same order.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable
import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer

/**
 * Every flag defaults to false, so a no-argument instance enables nothing. The broad *_ANY flags
 * and the narrower variant flags are separate fields, and nothing here makes one imply another.
 */
class LockCredTechnologies(
    var enable_PROX: Boolean = false,
    var enable_BLE_ANY: Boolean = false,
    var enable_NFC_ANY: Boolean = false,
    var enable_DESFIRE_ANY: Boolean = false,
    var enable_ICLASS_ANY: Boolean = false,
    var enable_BLE_WAVELYNX: Boolean = false,
    var enable_BLE_Z9_LOCK: Boolean = false,
    var enable_NFC_GOOGLE: Boolean = false,
    var enable_NFC_APPLE: Boolean = false,
    var enable_DESFIRE_LEAF: Boolean = false,
    var enable_DESFIRE_UID: Boolean = false,
    var enable_ICLASS_FULL: Boolean = false,
    var enable_ICLASS_UID: Boolean = false) : ProtocolSerializable, Serializable {

    companion object {
        /**
         * Equals the number of writeBoolean calls in serialize, so adding or removing a flag also
         * means changing this constant.
         */
        const val MAX_SERIALIZED_LEN = 13
    }

    /**
     * Writes the flags in declaration order. A new flag must go at the same position here and in
     * deserialize, or every flag after it is read into the wrong field.
     */
    override fun serialize(serializer: Serializer) {
        serializer.writeBoolean(this.enable_PROX)
        serializer.writeBoolean(this.enable_BLE_ANY)
        serializer.writeBoolean(this.enable_NFC_ANY)
        serializer.writeBoolean(this.enable_DESFIRE_ANY)
        serializer.writeBoolean(this.enable_ICLASS_ANY)
        serializer.writeBoolean(this.enable_BLE_WAVELYNX)
        serializer.writeBoolean(this.enable_BLE_Z9_LOCK)
        serializer.writeBoolean(this.enable_NFC_GOOGLE)
        serializer.writeBoolean(this.enable_NFC_APPLE)
        serializer.writeBoolean(this.enable_DESFIRE_LEAF)
        serializer.writeBoolean(this.enable_DESFIRE_UID)
        serializer.writeBoolean(this.enable_ICLASS_FULL)
        serializer.writeBoolean(this.enable_ICLASS_UID)
    }

    /**
     * Overwrites this instance's fields in place and reads exactly as many booleans as serialize
     * writes. If a read throws partway, the earlier fields are already updated and the later ones
     * keep their old values.
     */
    override fun deserialize(deserializer: Deserializer) {
        this.enable_PROX = deserializer.readBoolean()
        this.enable_BLE_ANY = deserializer.readBoolean()
        this.enable_NFC_ANY = deserializer.readBoolean()
        this.enable_DESFIRE_ANY = deserializer.readBoolean()
        this.enable_ICLASS_ANY = deserializer.readBoolean()
        this.enable_BLE_WAVELYNX = deserializer.readBoolean()
        this.enable_BLE_Z9_LOCK = deserializer.readBoolean()
        this.enable_NFC_GOOGLE = deserializer.readBoolean()
        this.enable_NFC_APPLE = deserializer.readBoolean()
        this.enable_DESFIRE_LEAF = deserializer.readBoolean()
        this.enable_DESFIRE_UID = deserializer.readBoolean()
        this.enable_ICLASS_FULL = deserializer.readBoolean()
        this.enable_ICLASS_UID = deserializer.readBoolean()
    }

    override fun toString(): String {
        var b = "LockCredTechnologies ["
        b += " enable_PROX=" + this.enable_PROX
        b += " enable_BLE_ANY=" + this.enable_BLE_ANY
        b += " enable_NFC_ANY=" + this.enable_NFC_ANY
        b += " enable_DESFIRE_ANY=" + this.enable_DESFIRE_ANY
        b += " enable_ICLASS_ANY=" + this.enable_ICLASS_ANY
        b += " enable_BLE_WAVELYNX=" + this.enable_BLE_WAVELYNX
        b += " enable_BLE_Z9_LOCK=" + this.enable_BLE_Z9_LOCK
        b += " enable_NFC_GOOGLE=" + this.enable_NFC_GOOGLE
        b += " enable_NFC_APPLE=" + this.enable_NFC_APPLE
        b += " enable_DESFIRE_LEAF=" + this.enable_DESFIRE_LEAF
        b += " enable_DESFIRE_UID=" + this.enable_DESFIRE_UID
        b += " enable_ICLASS_FULL=" + this.enable_ICLASS_FULL
        b += " enable_ICLASS_UID=" + this.enable_ICLASS_UID
        b += "]"
        return b
    }


}
