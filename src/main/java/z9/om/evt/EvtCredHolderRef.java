/*
 * Captures a cred holder's unid and name at construction, so an event keeps them after the cred
 * holder changes or is removed.
 */
package z9.om.evt;

import javax.persistence.Embeddable;

import z9.om.credholder.CredHolder;

/** A cred holder, as an event refers to it. */
@Embeddable
public class EvtCredHolderRef extends EvtObjRef {

    private static final long serialVersionUID = 1L;

    /**
     * No-argument constructor used by JPA when it loads the embedded columns.
     */
    protected EvtCredHolderRef() {
    }

    public EvtCredHolderRef(CredHolder credHolder) {
        super(credHolder.getUnid(), credHolder.getName());
    }

    @Override
    protected String typeName() {
        return "CredHolder";
    }
}
