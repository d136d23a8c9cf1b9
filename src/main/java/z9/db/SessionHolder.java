/*
 * Carries a Hibernate session down a call chain, opening one through DbFacade only when a callee
 * first needs it. Every later getOrOpenSession call returns that same session.
 */
package z9.db;

import org.hibernate.Session;

/** A session handed down to callees; opened on first use when none was given. */
public class SessionHolder {
    private final DbFacade dbFacade;
    private Session session;

    public SessionHolder(DbFacade dbFacade, Session session) {
        this.dbFacade = dbFacade;
        this.session = session;
    }

    public Session getOrOpenSession() {
        if (session == null) {
            session = dbFacade.openSession();
        }
        return session;
    }
}
