/*
 * Turns the model's EncryptionKeyRef, a different class with the same simple name, into an ObjRef
 * labelled "EncryptionKeyRef"; its key identifier prints after "name=".
 */
package z9.xml;

import z9.om.cred.encryptionkeys.EncryptionKeyRef;

/** An EncryptionKeyRef for log lines: unid and key identifier. */
public class EncryptionKeyRefRef extends ObjRef {

    public EncryptionKeyRefRef(EncryptionKeyRef encryptionKeyRef) {
        super("EncryptionKeyRef", encryptionKeyRef != null,
                encryptionKeyRef == null ? null : encryptionKeyRef.getUnid(),
                encryptionKeyRef == null ? null : encryptionKeyRef.getKeyIdentifier());
    }
}
