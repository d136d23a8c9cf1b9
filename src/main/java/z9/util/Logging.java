/*
 * Builds the text that goes into log lines: an account prefix and a one-line dump of an event.
 * Both logPrefix overloads end in the Account one, which wraps the account in an AccountRef so the
 * prefix reads like any other object reference. Every method turns null input into a fixed string
 * instead of throwing.
 */
package z9.util;

import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.evt.Evt;
import z9.xml.AccountRef;

/** Text for log lines. */
public final class Logging {

    private Logging() {
    }

    /** "[Account[unid=1, name=Acme]] ", or "" for no account. */
    public static String logPrefix(Account account) {
        // The trailing space lets callers write logPrefix(account) + message without adding a
        // separator of their own.
        return account == null ? "" : "[" + new AccountRef(account) + "] ";
    }

    /** The prefix of the object's account, or "" when it (or its account) is null. */
    public static String logPrefix(AccountLinked accountLinked) {
        // A null accountLinked stops here; a null account from getAccount() is handled by the
        // Account overload.
        return accountLinked == null ? "" : logPrefix(accountLinked.getAccount());
    }

    /** One line with the event's code, times, references and values. */
    public static String evtToString(Evt evt) {
        if (evt == null) {
            return "Evt[null]";
        }
        return "Evt[unid=" + evt.getUnid()
                + ", evtCode=" + evt.getEvtCode()
                + ", evtSubCode=" + evt.getEvtSubCode()
                + ", hwDateTime=" + evt.getHwDateTime()
                + ", dbDateTime=" + evt.getDbDateTime()
                + ", priority=" + evt.getPriority()
                + ", evtModifiers=" + evt.getEvtModifiers()
                + ", credPresentation=" + evt.getCredPresentation()
                + ", dev=" + evt.getEvtDevRef()
                + ", node=" + evt.getEvtNodeRef()
                + ", account=" + evt.getEvtAccountRef()
                + ", partition=" + evt.getEvtPartitionRef()
                + ", cred=" + evt.getEvtCredRef()
                + ", credHolder=" + evt.getEvtCredHolderRef()
                + ", rawValue=" + evt.getRawValue()
                + ", data=" + evt.getData()
                + "]";
    }
}
