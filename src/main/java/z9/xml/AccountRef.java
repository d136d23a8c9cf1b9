/*
 * Turns an Account into an ObjRef labelled "Account", so a null account prints as "Account[null]".
 */
package z9.xml;

import z9.om.Account;

/** An Account for log lines: unid and name. */
public class AccountRef extends ObjRef {

    public AccountRef(Account account) {
        super("Account", account != null,
                account == null ? null : account.getUnid(),
                account == null ? null : account.getName());
    }
}
