/*
 * Turns an EncryptionKey into an ObjRef labelled "EncryptionKey"; its key identifier fills the
 * name slot, so it prints after "name=".
 */
package z9.xml;

import z9.om.cred.encryptionkeys.EncryptionKey;

/** An EncryptionKey for log lines: unid and key identifier. */
public class EncryptionKeyRef extends ObjRef {

    public EncryptionKeyRef(EncryptionKey encryptionKey) {
        super("EncryptionKey", encryptionKey != null,
                encryptionKey == null ? null : encryptionKey.getUnid(),
                encryptionKey == null ? null : encryptionKey.getKeyIdentifier());
    }
}
