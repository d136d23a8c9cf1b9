package z9.drivers.diagnostics;

import org.apache.logging.log4j.Logger;
import org.hibernate.Session;

import z9.db.DbFacade;

/**
 * Answers the daemon's health: healthy while the database answers. A driver probes its own
 * health-check endpoint only while no request for it is being handled here.
 */
public class HealthCheckHandler {
    private final DbFacade dbFacade;
    private final ThreadLocal<Boolean> handling = ThreadLocal.withInitial(() -> false);

    public HealthCheckHandler(DbFacade dbFacade) {
        this.dbFacade = dbFacade;
    }

    /** True while this thread is answering a health-check request. */
    public boolean handlingGetHealthCheck() {
        return handling.get();
    }

    /** The HTTP status of a health-check request: 200 when healthy, else 503. */
    public int handleGetHealthCheck(Logger logger) {
        handling.set(true);
        Session session = null;
        try {
            session = dbFacade.openSession();
            session.createNativeQuery("SELECT 1").getSingleResult();
            return 200;
        } catch (RuntimeException e) {
            logger.warn("health check failed: " + e);
            return 503;
        } finally {
            if (session != null) {
                dbFacade.closeSession(session);
            }
            handling.set(false);
        }
    }
}
