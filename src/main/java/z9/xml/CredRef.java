/*
 * Turns a Cred into an ObjRef labelled "Cred"; a null one prints as "Cred[null]".
 */
package z9.xml;

import z9.om.cred.Cred;

/** A Cred for log lines: unid and name. */
public class CredRef extends ObjRef {

    public CredRef(Cred cred) {
        super("Cred", cred != null,
                cred == null ? null : cred.getUnid(),
                cred == null ? null : cred.getName());
    }
}
