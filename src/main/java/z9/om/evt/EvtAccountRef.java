/*
 * Captures an account's unid and name at construction, so an event or state record keeps them
 * after the account changes.
 */
package z9.om.evt;

import javax.persistence.Embeddable;

import z9.om.Account;

/** An account, as an event or a state record refers to it. */
@Embeddable
public class EvtAccountRef extends EvtObjRef {

    private static final long serialVersionUID = 1L;

    /**
     * No-argument constructor used by JPA when it loads the embedded columns.
     */
    protected EvtAccountRef() {
    }

    public EvtAccountRef(Account account) {
        super(account.getUnid(), account.getName());
    }

    @Override
    protected String typeName() {
        return "Account";
    }
}
