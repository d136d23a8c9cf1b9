/*
 * Starts the daemon in a fixed order: bind the JSON config, open the database, find or create the
 * daemon's own node and controller, then wire the cloud API publisher to database changes and
 * health checks before running it. A wrong argument count exits with status 2, and any failure
 * before the shutdown hook exists closes what was opened and exits with 1. Once the hook is
 * registered, JVM shutdown stops the publisher and then closes the database. main itself returns
 * as soon as run returns, logging Started.
 */
package z9.daemon;

import java.io.File;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

import z9.config.DaemonConfig;
import z9.db.DbFacade;
import z9.drivers.DriverCoordinator;
import z9.drivers.diagnostics.HealthCheckHandler;
import z9.mobilecred.cloudapi.MobileCredCloudApiPublisher;
import z9.om.Node;
import z9.om.dev.types.Controller;
import z9.om.evt.EvtDevRef;
import z9.om.evt.EvtNodeRef;
import z9.webserver.rebranding.RebrandingPackageMgr;

/**
 * The daemon: reads the JSON config named by the first argument, opens the database, builds
 * {@link Z9DaemonGlobals}, and runs the Mobile Credential Cloud API driver until the JVM shuts down.
 */
public final class Z9Daemon {
    private static final Logger logger = LogManager.getLogger(Z9Daemon.class);

    /** Name of the daemon's own node and controller, which events saved for no device name. */
    private static final String DAEMON_NAME = "daemon";

    private Z9Daemon() {
    }

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("Usage: Z9Daemon <config.json>");
            System.exit(2);
        }
        DaemonConfig daemonConfig;
        try {
            // Jackson binds the whole file onto DaemonConfig; a missing file, bad JSON or a member
            // with no matching setter all land in the catch.
            daemonConfig = new ObjectMapper().readValue(new File(args[0]), DaemonConfig.class);
        } catch (Exception e) {
            logger.error("Unable to read config " + args[0] + ": " + e, e);
            System.exit(1);
            // Never reached after exit, but it tells the compiler that daemonConfig is assigned on
            // every path that continues.
            return;
        }
        logger.info("Config read from " + args[0]);

        // Opening the database also creates or updates the schema and loads the common door modes
        // before buildGlobals runs.
        DbFacade dbFacade = new DbFacade(daemonConfig.getDbUrl());
        Z9DaemonGlobals daemonGlobals;
        try {
            daemonGlobals = buildGlobals(daemonConfig, dbFacade);
        } catch (Exception e) {
            logger.error("Unable to start: " + e, e);
            // Closed by hand here because no shutdown hook exists yet to do it.
            dbFacade.close();
            System.exit(1);
            return;
        }

        MobileCredCloudApiPublisher publisher = new MobileCredCloudApiPublisher();
        // Registered before run, so the publisher sees every change committed once it runs; each
        // call comes on whatever thread commits.
        dbFacade.addDbChangeListener(changes -> publisher.onDbChanges(changes));
        daemonGlobals.getHealthCheckHandler().addDriver(publisher);
        // Stops the publisher before closing the database, so it can still reach the database
        // while stopping; a failing stop is logged and the close still happens.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            logger.info("Stopping");
            try {
                publisher.stop();
            } catch (Exception e) {
                logger.error("stop: " + e, e);
            }
            dbFacade.close();
        }, "shutdown"));
        try {
            // The drivers' threads are grouped under one ThreadGroup named drivers.
            publisher.run(daemonGlobals, new ThreadGroup("drivers"));
        } catch (Exception e) {
            // The shutdown hook stops what run built and closes the database.
            logger.error("Unable to run " + MobileCredCloudApiPublisher.class.getSimpleName() + ": " + e, e);
            System.exit(1);
        }
        logger.info("Started");
    }

    /** The daemon's globals on an open database, with its own node and controller found or created. */
    public static Z9DaemonGlobals buildGlobals(DaemonConfig daemonConfig, DbFacade dbFacade) {
        Node node;
        Controller dev;
        // A short session of its own: the node and the controller are found or saved and committed
        // in one transaction, then the session is closed.
        Session session = dbFacade.openSession();
        try {
            DbFacade.beginTransactionIfNotActive(session);
            node = findOrCreateNode(session);
            dev = findOrCreateController(session, node);
            DbFacade.flushAndCommitIfTransactionActive(session);
        } finally {
            // If a finder throws before the commit, closing the session rolls that transaction
            // back.
            dbFacade.closeSession(session);
        }
        // Every driver shares these objects; the rebranding folder, when relative, is resolved
        // against the working directory.
        return new Z9DaemonGlobals(
                daemonConfig,
                dbFacade,
                new DriverCoordinator(null),
                new HealthCheckHandler(dbFacade),
                new RebrandingPackageMgr(new File(daemonConfig.getRebrandingFolder())),
                new EvtNodeRef(node),
                new EvtDevRef(dev));
    }

    /**
     * Finds the node named daemon that has no account, or saves a new one; with several matches it
     * takes the first row the query returns, in no fixed order.
     */
    private static Node findOrCreateNode(Session session) {
        @SuppressWarnings("unchecked")
        List<Node> nodes = session.createCriteria(Node.class)
                .add(Restrictions.eq("name", DAEMON_NAME))
                .add(Restrictions.isNull("account"))
                .list();
        if (!nodes.isEmpty()) {
            return nodes.get(0);
        }
        Node node = new Node();
        node.setName(DAEMON_NAME);
        session.save(node);
        logger.info("Created the daemon's node");
        return node;
    }

    /**
     * The same find-or-create for the controller, matched by name and by the node just found, so a
     * second start reuses both rows rather than adding new ones.
     */
    private static Controller findOrCreateController(Session session, Node node) {
        @SuppressWarnings("unchecked")
        List<Controller> controllers = session.createCriteria(Controller.class)
                .add(Restrictions.eq("name", DAEMON_NAME))
                .add(Restrictions.eq("node", node))
                .list();
        if (!controllers.isEmpty()) {
            return controllers.get(0);
        }
        Controller controller = new Controller();
        controller.setName(DAEMON_NAME);
        controller.setEnabled(true);
        controller.setNode(node);
        session.save(controller);
        logger.info("Created the daemon's controller");
        return controller;
    }
}
