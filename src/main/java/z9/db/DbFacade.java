/*
 * Every caller goes through one session factory: the daemon builds it in the first constructor,
 * and each driver's facade reuses it, along with the same DbMgr and listener list, through the
 * second. A caller opens a session and begins or joins a transaction with
 * beginTransactionIfNotActive. It then calls the finders and writers here, which never commit
 * themselves, commits with flushAndCommit, and always ends with closeSession, which rolls back
 * whatever is still open. Hibernate's post-commit events feed fireDbChange, which hands each row
 * change to every listener on the committing thread. Finders that may match several rows order by
 * unid and take the first.
 */
package z9.db;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.PostCommitDeleteEventListener;
import org.hibernate.event.spi.PostCommitInsertEventListener;
import org.hibernate.event.spi.PostCommitUpdateEventListener;
import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.persister.entity.EntityPersister;

import z9.daemon.Z9DaemonGlobals;
import z9.db.commondata.CommonDoorModes;
import z9.db.devstatedelta.DevStateDelta;
import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.Node;
import z9.om.Partition;
import z9.om.cred.Cred;
import z9.om.cred.CredPrivBinding;
import z9.om.cred.CredTemplate;
import z9.om.cred.dataformat.DataFormat;
import z9.om.cred.dataformat.binary.BinaryElement;
import z9.om.cred.dataformat.binary.BinaryFormat;
import z9.om.cred.dataformat.binary.FieldBinaryElement;
import z9.om.cred.dataformat.binary.ParityBinaryElement;
import z9.om.cred.datalayout.DataLayout;
import z9.om.cred.datalayout.basic.BasicDataLayout;
import z9.om.cred.encryptionkeys.EncryptionKey;
import z9.om.cred.encryptionkeys.EncryptionKeyRef;
import z9.om.cred.priv.DoorAccessPriv;
import z9.om.cred.priv.DoorAccessPrivElement;
import z9.om.credholder.CredHolder;
import z9.om.credholder.CredHolderPhone;
import z9.om.credholder.CredHolderPrivBinding;
import z9.om.dev.Dev;
import z9.om.dev.DevModConfig;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;
import z9.om.dev.state.BatteryState;
import z9.om.dev.state.DevAspectState;
import z9.om.dev.types.Controller;
import z9.om.dev.types.Door;
import z9.om.dev.types.DoorMode;
import z9.om.evt.Evt;
import z9.om.evt.EvtCode;
import z9.om.mobile.MobileDevice;
import z9.om.policy.templated.ScheduledDoorModePolicy;
import z9.om.policy.templated.TemplatedPolicy;
import z9.om.sched.Hol;
import z9.om.sched.HolCal;
import z9.om.sched.HolType;
import z9.om.sched.Sched;
import z9.om.sched.SchedElement;
import z9.om.softwareupdate.SoftwareUpdate;
import z9.drivers.z9lockio.om.Z9LockDoorDevModConfig;

/**
 * The database: an embedded H2 database mapped by Hibernate, whose schema Hibernate creates or
 * updates on open. Sessions, transactions, the common finders, events and device state go through
 * here, and each committed insert, update and delete is handed to the registered listeners.
 */
public class DbFacade {
    private static final Logger logger = LogManager.getLogger(DbFacade.class);

    /**
     * The configuration adds only these classes, so an entity left out is neither mapped nor given
     * a table by the schema update.
     */
    static final Class<?>[] ENTITY_CLASSES = {
            Account.class, Node.class, Partition.class,
            Cred.class, CredPrivBinding.class, CredTemplate.class,
            DataFormat.class, BinaryFormat.class, BinaryElement.class, FieldBinaryElement.class, ParityBinaryElement.class,
            DataLayout.class, BasicDataLayout.class,
            EncryptionKey.class, EncryptionKeyRef.class,
            DoorAccessPriv.class, DoorAccessPrivElement.class,
            CredHolder.class, CredHolderPhone.class, CredHolderPrivBinding.class,
            Dev.class, DevModConfig.class, Controller.class, Door.class, DoorMode.class, Z9LockDoorDevModConfig.class,
            DevAspectState.class, Evt.class, MobileDevice.class,
            TemplatedPolicy.class, ScheduledDoorModePolicy.class,
            Sched.class, SchedElement.class, Hol.class, HolCal.class, HolType.class,
            SoftwareUpdate.class,
    };

    private final SessionFactory sessionFactory;
    private final DbMgr dbMgr;
    /**
     * Copy-on-write so a listener can be added while a commit is iterating the list; the list
     * object itself is shared with every driver facade.
     */
    private final List<Consumer<List<DbChange>>> dbChangeListeners;

    /** Opens (and creates, if missing) the database at jdbcUrl, e.g. "jdbc:h2:/var/z9/db". */
    public DbFacade(String jdbcUrl) {
        dbMgr = new DbMgr();
        dbChangeListeners = new CopyOnWriteArrayList<>();
        // With hbm2ddl set to update, opening creates missing tables and columns without dropping
        // existing ones; pool_size sizes Hibernate's built-in connection pool.
        Configuration cfg = new Configuration()
                .setProperty("hibernate.connection.driver_class", "org.h2.Driver")
                .setProperty("hibernate.connection.url", jdbcUrl)
                .setProperty("hibernate.connection.username", "sa")
                .setProperty("hibernate.connection.password", "")
                .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                .setProperty("hibernate.hbm2ddl.auto", "update")
                .setProperty("hibernate.connection.pool_size", "10");
        for (Class<?> c : ENTITY_CLASSES) {
            cfg.addAnnotatedClass(c);
        }
        sessionFactory = cfg.buildSessionFactory();
        // Must follow buildSessionFactory, which creates the registry; from here on every commit
        // reaches fireDbChange, though no listener can be added until the constructor returns.
        registerChangeListeners();

        // Loads the common door modes in a transaction of their own; the finally closes the
        // session even if loading throws, which rolls that transaction back.
        Session session = openSession();
        try {
            beginTransactionIfNotActive(session);
            CommonDoorModes.load(session);
            flushAndCommitIfTransactionActive(session);
        } finally {
            closeSession(session);
        }
    }

    /** A driver's facade on the daemon's database. */
    public DbFacade(Logger driverLogger, Z9DaemonGlobals daemonGlobals) {
        DbFacade daemonDb = daemonGlobals.getDbFacade();
        sessionFactory = daemonDb.sessionFactory;
        dbMgr = daemonDb.dbMgr;
        dbChangeListeners = daemonDb.dbChangeListeners;
        driverLogger.debug("DbFacade: sharing the daemon's database");
    }

    private void registerChangeListeners() {
        // Hibernate keeps event listeners in the factory's EventListenerRegistry; appending keeps
        // any listeners already there.
        EventListenerRegistry registry = sessionFactory.unwrap(SessionFactoryImplementor.class)
                .getServiceRegistry().getService(EventListenerRegistry.class);
        registry.appendListeners(EventType.POST_COMMIT_INSERT, new PostCommitInsertEventListener() {
            @Override
            public void onPostInsert(PostInsertEvent event) {
                fireDbChange(DbChangeOp.INSERT, event.getEntity(), event.getId());
            }

            // Empty, so a change whose commit fails never reaches the listeners.
            @Override
            public void onPostInsertCommitFailed(PostInsertEvent event) {
            }

            // True registers this listener for every entity type, so changes to all mapped classes
            // are reported.
            @Override
            public boolean requiresPostCommitHanding(EntityPersister persister) {
                return true;
            }
        });
        // Same pattern for updates.
        registry.appendListeners(EventType.POST_COMMIT_UPDATE, new PostCommitUpdateEventListener() {
            @Override
            public void onPostUpdate(PostUpdateEvent event) {
                fireDbChange(DbChangeOp.UPDATE, event.getEntity(), event.getId());
            }

            @Override
            public void onPostUpdateCommitFailed(PostUpdateEvent event) {
            }

            @Override
            public boolean requiresPostCommitHanding(EntityPersister persister) {
                return true;
            }
        });
        // Same pattern for deletes; the id is that of the removed row.
        registry.appendListeners(EventType.POST_COMMIT_DELETE, new PostCommitDeleteEventListener() {
            @Override
            public void onPostDelete(PostDeleteEvent event) {
                fireDbChange(DbChangeOp.DELETE, event.getEntity(), event.getId());
            }

            @Override
            public void onPostDeleteCommitFailed(PostDeleteEvent event) {
            }

            @Override
            public boolean requiresPostCommitHanding(EntityPersister persister) {
                return true;
            }
        });
    }

    /**
     * Each change goes out as its own one-element list, so a transaction touching three rows makes
     * three calls per listener. Hibernate.getClass unwraps a lazy proxy to the real entity class.
     * A listener's RuntimeException is logged and the remaining listeners still run. Example:
     * committing a new Door saved with id 42 calls each listener with [DbChange[INSERT Door
     * unid=42]].
     */
    private void fireDbChange(DbChangeOp op, Object entity, Object id) {
        DbChange change = new DbChange(op, Hibernate.getClass(entity), id instanceof Integer ? (Integer) id : null);
        List<DbChange> changes = Collections.singletonList(change);
        for (Consumer<List<DbChange>> listener : dbChangeListeners) {
            try {
                listener.accept(changes);
            } catch (RuntimeException e) {
                logger.error("DbChange listener failed for " + change, e);
            }
        }
    }

    /** The listener gets each committed insert, update and delete. */
    public void addDbChangeListener(Consumer<List<DbChange>> listener) {
        dbChangeListeners.add(listener);
    }

    public DbMgr getDbMgr() {
        return dbMgr;
    }

    /**
     * Each call opens a new session; the caller owns it and must end it with closeSession.
     */
    public Session openSession() {
        return sessionFactory.openSession();
    }

    /** Rolls back what was left uncommitted, then closes. */
    public void closeSession(Session session) {
        // Returns early on null or closed sessions, so a second call on the same session does
        // nothing.
        if (session == null || !session.isOpen()) {
            return;
        }
        try {
            Transaction tx = session.getTransaction();
            if (tx != null && tx.isActive()) {
                tx.rollback();
            }
        } finally {
            // The session closes even if the rollback throws; the rollback's exception then
            // propagates.
            session.close();
        }
    }

    /**
     * Closes the one shared factory, ending it for the daemon and every driver facade alike.
     */
    public void close() {
        sessionFactory.close();
    }

    /**
     * Lets helpers join a transaction the caller already began rather than starting another.
     */
    public static void beginTransactionIfNotActive(Session session) {
        if (!session.getTransaction().isActive()) {
            session.beginTransaction();
        }
    }

    /**
     * Does nothing when no transaction is active, e.g. when the caller never began one or it was
     * already committed.
     */
    public static void flushAndCommitIfTransactionActive(Session session) {
        if (session.getTransaction().isActive()) {
            flushAndCommit(session);
        }
    }

    /**
     * Flushes first so pending saves and updates are written before the commit.
     */
    public static void flushAndCommit(Session session) {
        session.flush();
        session.getTransaction().commit();
    }

    public static Criteria getExecutableCriteria(DetachedCriteria criteria, Session session) {
        return criteria.getExecutableCriteria(session);
    }

    /** Restricts to the rows of the given object's account (rows with no account when it has none). */
    public static void addAccountCriteria(AccountLinked accountLinked, DetachedCriteria criteria) {
        addAccountCriteria(accountLinked == null ? null : accountLinked.getAccount(), criteria);
    }

    /**
     * Filters on the account's unid, so a detached Account is enough; a null account matches only
     * rows with no account.
     */
    public static void addAccountCriteria(Account account, DetachedCriteria criteria) {
        criteria.add(account == null ? Restrictions.isNull("account") : Restrictions.eq("account.unid", account.getUnid()));
    }

    /**
     * Same filter on a live Criteria, taking the unid directly.
     */
    public static void addAccountCriteria(Integer accountUnid, Criteria criteria) {
        criteria.add(accountUnid == null ? Restrictions.isNull("account") : Restrictions.eq("account.unid", accountUnid));
    }

    /** The key a key ref names; keys are found by identifier within the ref's account. */
    public EncryptionKey loadEncryptionKey(Session session, EncryptionKeyRef encryptionKeyRef) {
        if (encryptionKeyRef == null) {
            return null;
        }
        Criteria criteria = session.createCriteria(EncryptionKey.class)
                .add(Restrictions.eq("keyIdentifier", encryptionKeyRef.getKeyIdentifier()));
        // With no account on the ref, keys of every account and of none can match; the lowest unid
        // wins.
        if (encryptionKeyRef.getAccount() != null) {
            criteria.add(Restrictions.eq("account.unid", encryptionKeyRef.getAccount().getUnid()));
        }
        criteria.addOrder(Order.asc("unid")).setMaxResults(1);
        // setMaxResults(1) keeps uniqueResult from throwing when several keys share the
        // identifier.
        return (EncryptionKey) criteria.uniqueResult();
    }

    /** Stores the event, stamped with the time it was stored. */
    public Evt saveEvt(String logPrefix, Session session, EvtBuilder evtBuilder) {
        // Joins or begins a transaction but never commits; the caller's commit stores the event
        // and fires its INSERT change.
        beginTransactionIfNotActive(session);
        Evt evt = evtBuilder.getEvt();
        evt.setDbDateTime(new Date());
        // Events without a device time take the store time, so hwDateTime is never null after
        // this; an unset priority becomes 1.
        if (evt.getHwDateTime() == null) {
            evt.setHwDateTime(evt.getDbDateTime());
        }
        if (evt.getPriority() == null) {
            evt.setPriority(1);
        }
        session.save(evt);
        logger.info(logPrefix + "saved Evt: " + evt.getEvtCodeAndSubCode() + " " + evt.getEvtDevRef());
        return evt;
    }

    /** A stored event for the same device, code, device time, cred and values, or null. */
    public static Evt findDuplicateEvt(Session session, Evt evt) {
        // Every compared field must match exactly, and a null one matches only null; e.g. an event
        // with no cred matches only stored events whose evtCredRef unid and credNum are both null.
        Criteria criteria = session.createCriteria(Evt.class);
        eqOrNull(criteria, "evtCode", evt.getEvtCode());
        eqOrNull(criteria, "evtSubCode", evt.getEvtSubCode());
        eqOrNull(criteria, "hwDateTime", evt.getHwDateTime());
        eqOrNull(criteria, "evtDevRef.unid", evt.getEvtDevRef() == null ? null : evt.getEvtDevRef().getUnid());
        eqOrNull(criteria, "evtCredRef.unid", evt.getEvtCredRef() == null ? null : evt.getEvtCredRef().getUnid());
        eqOrNull(criteria, "evtCredRef.credNum", evt.getEvtCredRef() == null ? null : evt.getEvtCredRef().getCredNum());
        eqOrNull(criteria, "rawValue", evt.getRawValue());
        eqOrNull(criteria, "data", evt.getData());
        // Only one match is needed, and the cap keeps uniqueResult from throwing on several.
        criteria.setMaxResults(1);
        return (Evt) criteria.uniqueResult();
    }

    /**
     * Restrictions.eq with a null value does not become IS NULL, so null values need isNull to
     * match stored nulls.
     */
    private static void eqOrNull(Criteria criteria, String property, Object value) {
        criteria.add(value == null ? Restrictions.isNull(property) : Restrictions.eq(property, value));
    }

    /** Stores each given aspect as the device's latest value; null deltas are passed over. */
    public void changeDevAspectState(String logPrefix, Session session, Dev dev, DevStateDelta... deltas) {
        // Joins the caller's transaction; nothing here commits.
        beginTransactionIfNotActive(session);
        for (DevStateDelta delta : deltas) {
            if (delta == null) {
                continue;
            }
            // There is one DevAspectState row per device and aspect: it is created when missing
            // and otherwise overwritten, and uniqueResult throws if two rows exist for the pair.
            DevAspectState state = (DevAspectState) session.createCriteria(DevAspectState.class)
                    .add(Restrictions.eq("devUnid", dev.getUnid()))
                    .add(Restrictions.eq("devAspect", delta.getDevAspect()))
                    .uniqueResult();
            if (state == null) {
                state = new DevAspectState();
                state.setDevUnid(dev.getUnid());
                state.setDevAspect(delta.getDevAspect());
            }
            state.setValue(delta.getValueString());
            // The changed time is set on every write, even when the value matches the stored one.
            state.setChanged(new Date());
            session.saveOrUpdate(state);
        }
        // The guard skips building the string of all deltas when debug is off.
        if (logger.isDebugEnabled()) {
            logger.debug(logPrefix + "changeDevAspectState: dev unid=" + dev.getUnid() + ": " + java.util.Arrays.toString(deltas));
        }
    }

    /**
     * Maps only the four battery codes; any other code, or null, gives null.
     */
    public static BatteryState evtCodeToBatteryState(EvtCode evtCode) {
        if (evtCode == null) {
            return null;
        }
        switch (evtCode) {
            case BATTERY_OK:
                return BatteryState.OK;
            case BATTERY_LOW:
                return BatteryState.LOW;
            case BATTERY_CRITICAL:
                return BatteryState.CRITICAL;
            case BATTERY_FAIL:
                return BatteryState.FAIL;
            default:
                return null;
        }
    }

    /** The time zone of the device, else of its nearest parent that has one, else defaultTimeZone. */
    public static String getTimeZone(Dev dev, String defaultTimeZone) {
        // Each step moves to the physical parent when there is one, otherwise to the logical
        // parent; a blank zone counts as unset. Example: a door with no zone under a controller
        // with a zone returns the controller's zone.
        for (Dev d = dev; d != null; d = d.getPhysicalParent() != null ? d.getPhysicalParent() : d.getLogicalParent()) {
            if (d.getTimeZone() != null && !d.getTimeZone().isBlank()) {
                return d.getTimeZone();
            }
        }
        return defaultTimeZone;
    }

    /** The schedule's elements by start time. */
    public static List<SchedElement> getSortedElements(Sched sched) {
        List<SchedElement> elements = new ArrayList<>(sched.getElements());
        // Elements without a start come first, and ties on start are broken by unid with null
        // unids last, so the order is the same on every call; the sort works on a copy and leaves
        // the schedule's collection as it was.
        elements.sort(Comparator.comparing(SchedElement::getStart, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(SchedElement::getUnid, Comparator.nullsLast(Comparator.naturalOrder())));
        return elements;
    }

    /** The calendar's holidays by month, day and start time, whatever their year. */
    public static List<Hol> getSortedElements_IgnoreYear(HolCal holCal) {
        List<Hol> hols = new ArrayList<>(holCal.getElements());
        // The key is month*100+day with months counted from 0, e.g. 3 July gives 6*100+3 = 603; a
        // holiday with no date gets -1 and sorts first.
        hols.sort(Comparator.comparingInt((Hol h) -> monthDay(h.getDate()))
                .thenComparing(Hol::getStart, Comparator.nullsFirst(Comparator.naturalOrder())));
        return hols;
    }

    private static int monthDay(Date date) {
        if (date == null) {
            return -1;
        }
        // Reads month and day in the JVM's default time zone and calendar.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * These getters answer null when the cred has no card/pin part, or no template for the
     * rebranding code, rather than throwing.
     */
    public static String getPin(Cred cred) {
        return cred.getCardPin() == null ? null : cred.getCardPin().getPin();
    }

    public static Integer getFacilityCode(Cred cred) {
        return cred.getCardPin() == null ? null : cred.getCardPin().getFacilityCode();
    }

    public static BigInteger getIssueCode(Cred cred) {
        return cred.getCardPin() == null ? null : cred.getCardPin().getIssueCode();
    }

    public static Integer getRebrandingCode(Cred cred) {
        return cred.getCredTemplate() == null ? null : cred.getCredTemplate().getRebrandingCode();
    }

    /** The account's holiday calendar (the first one, should there be several), or null. */
    public static HolCal getSingletonHolCal(Session session, AccountLinked accountLinked) {
        return getSingletonHolCal(session, accountLinked == null ? null : accountLinked.getAccount());
    }

    public static HolCal getSingletonHolCal(Session session, Account account) {
        DetachedCriteria criteria = DetachedCriteria.forClass(HolCal.class);
        addAccountCriteria(account, criteria);
        // The lowest unid decides among several calendars; setMaxResults(1) keeps uniqueResult
        // from throwing.
        criteria.addOrder(Order.asc("unid"));
        return (HolCal) criteria.getExecutableCriteria(session).setMaxResults(1).uniqueResult();
    }

    /**
     * All updates for one device type and platform in unid order; the list is empty when there are
     * none.
     */
    @SuppressWarnings("unchecked")
    public static List<SoftwareUpdate> getSoftwareUpdatesByDevPlatform(Session session, DevType devType, DevPlatform devPlatform) {
        return session.createCriteria(SoftwareUpdate.class)
                .add(Restrictions.eq("devType", devType))
                .add(Restrictions.eq("devPlatform", devPlatform))
                .addOrder(Order.asc("unid"))
                .list();
    }

    /**
     * The first device by unid with this external id, platform and type, or null; several matches
     * do not throw.
     */
    public static Dev findDevByExternalId(Session session, String externalId, DevPlatform devPlatform, DevType devType) {
        return (Dev) session.createCriteria(Dev.class)
                .add(Restrictions.eq("externalId", externalId))
                .add(Restrictions.eq("devPlatform", devPlatform))
                .add(Restrictions.eq("devType", devType))
                .addOrder(Order.asc("unid"))
                .setMaxResults(1)
                .uniqueResult();
    }

    /** @deprecated an account may come to have several nodes; this answers the first. */
    @Deprecated
    public static Node findNodeByAccountUnid(Session session, Integer accountUnid) {
        // A null accountUnid matches no node here, since eq is not turned into isNull as in
        // addAccountCriteria.
        return (Node) session.createCriteria(Node.class)
                .add(Restrictions.eq("account.unid", accountUnid))
                .addOrder(Order.asc("unid"))
                .setMaxResults(1)
                .uniqueResult();
    }

    @SuppressWarnings("unchecked")
    public static List<CredHolderPhone> findCredHolderPhones(Session session, String phoneNumber) {
        // Every phone row with exactly this number, in unid order; the list may hold several rows.
        return session.createCriteria(CredHolderPhone.class)
                .add(Restrictions.eq("phoneNumber", phoneNumber))
                .addOrder(Order.asc("unid"))
                .list();
    }
}
