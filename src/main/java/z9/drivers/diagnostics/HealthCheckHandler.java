/*
 * Answers one health-check request by running SELECT 1 on a newly opened database session and then
 * calling healthCheck on each added driver, in the order they were added. The first exception from
 * any step logs a warning and gives 503; otherwise the result is 200. A per-thread flag is true
 * for the whole request and cleared in finally. Code that a driver's healthCheck reaches on the
 * same thread can therefore learn from handlingGetHealthCheck that it runs inside one.
 */
package z9.drivers.diagnostics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Logger;
import org.hibernate.Session;

import z9.db.DbFacade;
import z9.drivers.DriverBase;

/**
 * Answers the daemon's health: healthy while the database answers and each driver handed in
 * passes its own health check. A driver probes its own health-check endpoint only while no request
 * for it is being handled here.
 */
public class HealthCheckHandler {
    private final DbFacade dbFacade;
    private final ThreadLocal<Boolean> handling = ThreadLocal.withInitial(() -> false);
    private final List<DriverBase> drivers = new CopyOnWriteArrayList<>();

    public HealthCheckHandler(DbFacade dbFacade) {
        this.dbFacade = dbFacade;
    }

    /** A driver whose health check each health-check request runs. */
    public void addDriver(DriverBase driver) {
        drivers.add(driver);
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
            for (DriverBase driver : drivers) {
                driver.healthCheck();
            }
            return 200;
        } catch (Exception e) {
            logger.warn("health check failed: " + e);
            return 503;
        } finally {
            // The session is null when openSession threw, so only a session that was opened gets
            // closed.
            if (session != null) {
                dbFacade.closeSession(session);
            }
            handling.set(false);
        }
    }
}
