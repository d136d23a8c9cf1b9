/*
 * Turns a CredHolder into an ObjRef labelled "CredHolder"; a null one prints as "CredHolder[null]"
 * rather than throwing.
 */
package z9.xml;

import z9.om.credholder.CredHolder;

/** A CredHolder for log lines: unid and name. */
public class CredHolderRef extends ObjRef {

    public CredHolderRef(CredHolder credHolder) {
        super("CredHolder", credHolder != null,
                credHolder == null ? null : credHolder.getUnid(),
                credHolder == null ? null : credHolder.getName());
    }
}
