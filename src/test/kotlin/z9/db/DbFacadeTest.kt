/*
 * Exercises DbFacade against a fresh file-based H2 database in each test. The tests cover entity
 * mapping, the duplicate-event lookup, device aspect state, account filtering of criteria and
 * change listeners. Each test works through tx, which opens a session, commits and closes it, so
 * data saved in one tx block is read back in a later block from a new session.
 */
package z9.db

import java.math.BigDecimal
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import org.hibernate.criterion.DetachedCriteria
import org.hibernate.criterion.Restrictions
import org.joda.time.DateTime
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.DataDelta
import z9.db.devstatedelta.PairingStateDelta
import z9.om.Account
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.state.DevAspectState
import z9.om.dev.state.PairingState
import z9.om.dev.types.Door
import z9.om.evt.EvtCode
import z9.om.sched.HolType

class DbFacadeTest {
    @TempDir
    lateinit var dir: Path
    lateinit var db: DbFacade

    @BeforeEach
    fun open() {
        // The URL names a file "db" in the JUnit temp dir, so each test starts with an empty
        // database.
        db = DbFacade("jdbc:h2:" + dir.resolve("db").toAbsolutePath())
    }

    @AfterEach
    fun close() = db.close()

    private fun <T> tx(block: (org.hibernate.Session) -> T): T = db.tx(block)

    /**
     * Saves the door but does not commit; the caller's tx commits it.
     */
    private fun newDoor(session: org.hibernate.Session, account: Account?): Door {
        val door = Door()
        door.name = "Front"
        door.account = account
        session.save(door)
        return door
    }

    @Test
    fun everyEntityMapsAndItsTableExists() {
        tx { session ->
            for (c in DbFacade.ENTITY_CLASSES) {
                // A one-row query per entity class fails if the class is unmapped or its table was
                // not created.
                assertNotNull(session.createCriteria(c).setMaxResults(1).list(), c.name)
            }
        }
        // H2 keeps a database named "db" in the file db.mv.db, so this shows that the URL led to a
        // file on disk.
        assertTrue(Files.exists(dir.resolve("db.mv.db")))
    }

    @Test
    fun savedEvtIsFoundAsDuplicateAndADifferentOneIsNot() {
        val hw = DateTime(2026, 3, 4, 5, 6, 7)
        val door = tx { newDoor(it, null) }
        tx { session ->
            db.saveEvt("", session, EvtBuilder().dev(door).evtCode(EvtCode.BATTERY_LEVEL).hwDateTime(hw).rawValue(BigDecimal.valueOf(80)))
        }
        tx { session ->
            val same = EvtBuilder().dev(door).evtCode(EvtCode.BATTERY_LEVEL).hwDateTime(hw).rawValue(BigDecimal.valueOf(80))
            // This event has the same dev, code, hardware time and raw value as the saved one, so
            // it counts as a duplicate. The next two each differ in one of these, 79 instead of 80
            // or one second later, and are not found.
            assertNotNull(DbFacade.findDuplicateEvt(session, same.evt))
            val otherValue = EvtBuilder().dev(door).evtCode(EvtCode.BATTERY_LEVEL).hwDateTime(hw).rawValue(BigDecimal.valueOf(79))
            assertNull(DbFacade.findDuplicateEvt(session, otherValue.evt))
            val otherTime = EvtBuilder().dev(door).evtCode(EvtCode.BATTERY_LEVEL).hwDateTime(hw.plusSeconds(1)).rawValue(BigDecimal.valueOf(80))
            assertNull(DbFacade.findDuplicateEvt(session, otherTime.evt))
        }
    }

    @Test
    fun devAspectStateIsStoredAndReplaced() {
        val door = tx { newDoor(it, null) }
        // Reads every stored aspect of the door as a map from DevAspect to its string value.
        fun states() = tx { session ->
            (session.createCriteria(DevAspectState::class.java).add(Restrictions.eq("devUnid", door.unid)).list() as List<DevAspectState>)
                .associate { it.devAspect to it.value }
        }
        // The trailing null shows that a null delta is accepted alongside the others.
        tx { db.changeDevAspectState("", it, door, CommStateDelta(CommState.OFFLINE), PairingStateDelta(PairingState.UNPAIRED), null) }
        assertEquals(mapOf(DevAspect.COMM_STATE to "OFFLINE", DevAspect.PAIRING_STATE to "UNPAIRED"), states())
        // This call has no pairing delta, yet PAIRING_STATE stays UNPAIRED: each delta replaces
        // only its own aspect and leaves the rest.
        tx { db.changeDevAspectState("", it, door, CommStateDelta(CommState.ONLINE), DataDelta(DevAspect.SOFTWARE_VERSION, "1.2.3")) }
        assertEquals(mapOf(DevAspect.COMM_STATE to "ONLINE", DevAspect.PAIRING_STATE to "UNPAIRED", DevAspect.SOFTWARE_VERSION to "1.2.3"), states())
    }

    @Test
    fun addAccountCriteriaSelectsTheAccountsRows() {
        val (a, b) = tx { session ->
            val a = Account().apply { name = "A" }.also { session.save(it) }
            val b = Account().apply { name = "B" }.also { session.save(it) }
            // Two rows for account A, one for B and one with no account, each tagged so the checks
            // below can tell them apart.
            for ((account, tag) in listOf(a to "a1", a to "a2", b to "b1", null to "none")) {
                session.save(HolType().apply { this.account = account; this.tag = tag; name = tag })
            }
            a to b
        }
        fun tags(account: Account?) = tx { session ->
            val c = DetachedCriteria.forClass(HolType::class.java)
            DbFacade.addAccountCriteria(account, c)
            (DbFacade.getExecutableCriteria(c, session).list() as List<HolType>).map { it.tag }.toSet()
        }
        assertEquals(setOf("a1", "a2"), tags(a))
        assertEquals(setOf("b1"), tags(b))
        // A null account selects only the rows with no account, not every row.
        assertEquals(setOf("none"), tags(null))
        val viaUnid = tx { session ->
            val c = session.createCriteria(HolType::class.java)
            // The overload that takes a unid filters the same way on a plain Criteria.
            DbFacade.addAccountCriteria(b.unid, c)
            (c.list() as List<HolType>).map { it.tag }
        }
        assertEquals(listOf("b1"), viaUnid)
    }

    @Test
    fun commitHandsInsertsAndUpdatesToListeners() {
        val received = CopyOnWriteArrayList<DbChange>()
        // Each call hands over a collection of DbChange, which is appended in the order received.
        db.addDbChangeListener { received.addAll(it) }
        val door = tx { newDoor(it, null) }
        // The insert from newDoor reaches the listener once tx commits.
        assertEquals(listOf(Triple(DbChangeOp.INSERT, Door::class.java, door.unid)), received.map { Triple(it.op, it.clazz, it.unid) })
        received.clear()
        val session = db.openSession()
        try {
            DbFacade.beginTransactionIfNotActive(session)
            (session.get(Door::class.java, door.unid) as Door).name = "Back"
            // flush sends the UPDATE to the database, yet listeners must stay silent until the
            // commit.
            session.flush()
            assertTrue(received.isEmpty(), "nothing is handed on before the commit")
            session.transaction.commit()
        } finally {
            db.closeSession(session)
        }
        assertEquals(listOf(Triple(DbChangeOp.UPDATE, Door::class.java, door.unid)), received.map { Triple(it.op, it.clazz, it.unid) })
    }
}
