/*
 * Renames a device whose name clashes with another stored device in the same account scope.
 * ensureNameUnique_Dev tries the plain name and then numbered variants until one is free. For each
 * candidate, nameTaken_Dev runs one row-count query.
 */
package z9.db;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

import z9.om.dev.Dev;

/** Keeps names unique among the stored objects of one account. */
public final class UniqueNameHelper {

    private UniqueNameHelper() {
    }

    /**
     * When another stored device of dev's account (or, for a dev without account, another device
     * without account) has dev's name, appends " (2)", " (3)", ... to the name, taking the first
     * that none has. A dev without name is left as it is.
     */
    public static void ensureNameUnique_Dev(Dev dev, Session session) {
        String name = dev.getName();
        if (name == null) {
            return;
        }
        String candidate = name;
        // With "Door" and "Door (2)" taken by other devices, the loop checks "Door", then "Door
        // (2)", then "Door (3)", which it sets. Each suffix is added to the original name, never
        // to an earlier candidate.
        for (int n = 2; nameTaken_Dev(dev, candidate, session); n++) {
            candidate = name + " (" + n + ")";
        }
        dev.setName(candidate);
    }

    private static boolean nameTaken_Dev(Dev dev, String name, Session session) {
        Criteria criteria = session.createCriteria(Dev.class)
                .add(Restrictions.eq("name", name));
        // The account scope is given as the account's unid, or null when dev has no account.
        DbFacade.addAccountCriteria(dev.getAccount() == null ? null : dev.getAccount().getUnid(), criteria);
        // A stored dev is left out of the count, so it never clashes with its own name. An unsaved
        // dev, with a null unid, is compared against every device in scope.
        if (dev.getUnid() != null) {
            criteria.add(Restrictions.ne("unid", dev.getUnid()));
        }
        // The row count may come back as any Number type, so it is read through longValue.
        Number count = (Number) criteria.setProjection(Projections.rowCount()).uniqueResult();
        return count.longValue() > 0;
    }
}
