/*
 * Immutable holder that Z9Daemon.buildGlobals fills once and passes to each driver, so that
 * drivers share the daemon's config, database, health checking and the refs for its own events
 * rather than building their own. Only the references are final: the objects behind them are
 * shared, and their state can still change, as with the config's setters or the database's
 * listener list.
 */
package z9.daemon;

import z9.config.DaemonConfig;
import z9.db.DbFacade;
import z9.drivers.DriverCoordinator;
import z9.drivers.diagnostics.HealthCheckHandler;
import z9.om.evt.EvtDevRef;
import z9.om.evt.EvtNodeRef;
import z9.webserver.rebranding.RebrandingPackageMgr;

/** What the daemon builds once at start and hands to its drivers. */
public class Z9DaemonGlobals {
    private final DaemonConfig daemonConfig;
    private final DbFacade dbFacade;
    private final DriverCoordinator driverCoordinator;
    private final HealthCheckHandler healthCheckHandler;
    private final RebrandingPackageMgr rebrandingPackageMgr;
    private final EvtNodeRef evtNodeRef;
    private final EvtDevRef evtDevRef;

    /**
     * Arguments are stored as given, with no null checks; buildGlobals passes all seven non-null.
     */
    public Z9DaemonGlobals(DaemonConfig daemonConfig, DbFacade dbFacade, DriverCoordinator driverCoordinator,
                           HealthCheckHandler healthCheckHandler, RebrandingPackageMgr rebrandingPackageMgr,
                           EvtNodeRef evtNodeRef, EvtDevRef evtDevRef) {
        this.daemonConfig = daemonConfig;
        this.dbFacade = dbFacade;
        this.driverCoordinator = driverCoordinator;
        this.healthCheckHandler = healthCheckHandler;
        this.rebrandingPackageMgr = rebrandingPackageMgr;
        this.evtNodeRef = evtNodeRef;
        this.evtDevRef = evtDevRef;
    }

    public DaemonConfig getDaemonConfig() {
        return daemonConfig;
    }

    /**
     * The same DbFacade the daemon opened; a driver's DbFacade(Logger, globals) takes its session
     * factory, DbMgr and listener list from this one.
     */
    public DbFacade getDbFacade() {
        return dbFacade;
    }

    public DriverCoordinator getDriverCoordinator() {
        return driverCoordinator;
    }

    public HealthCheckHandler getHealthCheckHandler() {
        return healthCheckHandler;
    }

    public RebrandingPackageMgr getRebrandingPackageMgr() {
        return rebrandingPackageMgr;
    }

    /** The daemon's own node, named in the events it saves for no device. */
    public EvtNodeRef getEvtNodeRef() {
        return evtNodeRef;
    }

    /** The daemon's own device, named in the events it saves for no device. */
    public EvtDevRef getEvtDevRef() {
        return evtDevRef;
    }
}
