/*
 * Names newly generated devices "<type name> <number>", using the lowest number that no stored
 * device uses. Each candidate costs one row-count query.
 */
package z9.db.importexport.demodata;

import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

import z9.om.dev.Dev;
import z9.presentation.StringFormatter;

/** Gives generated devices names that no stored device has. */
public class DevNamer {

    private final Session session;

    public DevNamer(Session session) {
        this.session = session;
    }

    /**
     * Names dev after its type and the lowest number from 1 up that makes a name no stored device
     * has, e.g. "Io Controller 1".
     */
    public void setSimpleName(Dev dev) {
        // The type name is StringFormatter's text for the device type.
        String typeName = StringFormatter.INSTANCE(null).devTypeToStr(dev.getDevType());
        // The loop has no upper bound and stops at the first free number. With "Io Controller 1"
        // and "Io Controller 2" stored, the third query finds none and the device gets "Io
        // Controller 3". Names are checked across all accounts.
        for (int n = 1; ; n++) {
            String name = typeName + " " + n;
            Number count = (Number) session.createCriteria(Dev.class)
                    .add(Restrictions.eq("name", name))
                    .setProjection(Projections.rowCount())
                    .uniqueResult();
            if (count.longValue() == 0) {
                dev.setName(name);
                return;
            }
        }
    }
}
