/*
 * Tests DevCreationTemplateData_Z9_LOCK against a fresh H2 database per test. open() creates
 * account "Acme" and node 7 before each test. The tests save a Z9_LOCK controller and then run
 * template data made through DevPlatformMgr's factory. importData is checked to refuse at the
 * licence check for every template type. The generate steps are checked for door addresses, names,
 * door defaults, time-zone choice, placeholder controller settings and unique naming, with doors
 * persisted and reloaded in a later transaction.
 */
package z9.platform.z9lock

import java.nio.file.Path
import z9.db.tx
import java.util.Locale
import org.hibernate.Session
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import z9.db.DbFacade
import z9.db.commondata.CommonDoorModes
import z9.db.importexport.demodata.DevCreationTemplateData
import z9.drivers.z9lockio.om.Z9LockDoorDevModConfig
import z9.om.Account
import z9.om.Node
import z9.om.api.DevCreationTemplateType
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevSubType
import z9.om.dev.DevUse
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.platform.DevPlatformMgr

class DevCreationTemplateData_Z9_LOCKTest {
    @TempDir
    lateinit var dir: Path
    /**
     * Set in open() for each test and closed in close().
     */
    lateinit var db: DbFacade
    lateinit var account: Account
    lateinit var node: Node

    @BeforeEach
    fun open() {
        db = DbFacade("jdbc:h2:" + dir.resolve("db").toAbsolutePath())
        tx { session ->
            account = Account().apply { name = "Acme" }.also { session.save(it) }
            // The qualified this is needed because inside apply a bare `account` would mean the
            // Node's own property.
            node = Node().apply { nodeId = 7L; name = "Node 7"; account = this@DevCreationTemplateData_Z9_LOCKTest.account }
                .also { session.save(it) }
        }
    }

    @AfterEach
    fun close() = db.close()

    /**
     * Every block gets its own session, so values checked in a later block come from the database.
     */
    private fun <T> tx(block: (Session) -> T): T = db.tx(block)

    /**
     * devMod and timeZone may be null, which lets a test build a parent with neither.
     */
    private fun saveController(session: Session, name: String, devMod: DevMod?, timeZone: String?): Controller {
        val controller = Controller()
        controller.name = name
        controller.devMod = devMod
        controller.devPlatform = DevPlatform.Z9_LOCK
        controller.timeZone = timeZone
        controller.node = node
        controller.account = account
        session.save(controller)
        return controller
    }

    /**
     * The factory must exist for the type, or !! throws. Params left null here leave the choice of
     * quantity, zone and daylight-savings handling to the code under test.
     */
    private fun templateData(type: DevCreationTemplateType, quantity: Int? = null, timeZone: String? = null, ignoreDaylightSavings: Boolean? = null): DevCreationTemplateData_Z9_LOCK {
        val factory = DevPlatformMgr.getTemplateDataFactory(type)!!
        val params = factory.createDevCreationTemplateParams(type)
        params.quantity = quantity
        params.timeZone = timeZone
        params.ignoreDaylightSavings = ignoreDaylightSavings
        return factory.createTemplateData(node.nodeId, "en", params, emptyList()) as DevCreationTemplateData_Z9_LOCK
    }

    /**
     * Counts every Dev row, controllers included.
     */
    private fun devCount(session: Session) = session.createCriteria(Dev::class.java).list().size

    @Test
    fun importDataRefusesAtTheLicenceCheck() {
        tx { session ->
            val controller = saveController(session, "Main", DevMod.IO_CONTROLLER_Z9_LOCK_PLACEHOLDER, null)
            val validator = db.dbMgr.getValidator(Locale("en"))
            for (type in DevCreationTemplateType.values()) {
                val e = assertThrows<IllegalStateException> {
                    templateData(type, quantity = 3).importData(session, controller, validator, null, true)
                }
                assertTrue(e.message!!.contains("Not licensed"), e.message)
            }
            // Nothing is attached to the controller, and the one Dev row is the controller itself.
            assertTrue(controller.physicalChildren.isEmpty())
            assertEquals(1, devCount(session))
        }
    }

    @Test
    fun threeDoorsUnderOneControllerGetAddresses0To2AndTheZ9LockDefaults() {
        // importData refuses, so the test calls the generating step directly.
        val unids = tx { session ->
            val controller = saveController(session, "Main", DevMod.IO_CONTROLLER_Z9_LOCK_PLACEHOLDER, "America/Chicago")
            val result = templateData(DevCreationTemplateType.DOOR_Z9_LOCK, quantity = 3)
                .generateData_Lock_Licensed(session, node, controller, account)
            val doors = result.toInsert.map { it as Door }
            // Addresses count from 0 while names count from 1 and start with the controller's
            // name.
            assertEquals(listOf("0", "1", "2"), doors.map { it.address })
            assertEquals(listOf("Main Door 1", "Main Door 2", "Main Door 3"), doors.map { it.name })
            for (door in doors) {
                assertEquals(DevMod.DOOR_Z9_LOCK, door.devMod)
                assertEquals(DevPlatform.Z9_LOCK, door.devPlatform)
                assertSame(controller, door.physicalParent)
                assertTrue(controller.physicalChildren.contains(door))
                assertTrue(door.devModConfig is Z9LockDoorDevModConfig)
                // The config points back to the door it belongs to.
                assertSame(door, door.devModConfig!!.dev)
                assertEquals(DevCreationTemplateType.DOOR_Z9_LOCK, door.devConfig.devCreationTemplateType)
                assertTrue(door.enabled)
                assertSame(node, door.node)
                assertSame(account, door.account)
                // With no zone in the params, the controller's.
                assertEquals("America/Chicago", door.timeZone)
                assertEquals(false, door.ignoreDaylightSavings)
                val c = door.doorConfig
                // The same instance that CARD_ONLY() returns, not only an equal one.
                assertSame(CommonDoorModes.CARD_ONLY(), c.defaultDoorMode)
                assertNotNull(c.defaultDoorMode)
                // Each extended value is three times its base: 5000 to 15000, and 60000 to 180000.
                assertEquals(5000, c.strikeTime)
                assertEquals(15000, c.extendedStrikeTime)
                assertEquals(60000, c.heldTime)
                assertEquals(180000, c.extendedHeldTime)
                assertEquals(true, c.devActionsDisabled)
                assertEquals(true, c.ignoreParentEmergencyStaticStateLocked)
                assertEquals(true, c.ignoreParentEmergencyStaticStateUnlocked)
                assertEquals(true, c.suppressRexEvt)
                assertEquals(null, c.encryptionKeyRef)
            }
            // What lockCreate picks from the result: the first generated root door of the dev mod.
            assertSame(doors[0], DevCreationTemplateData.getGeneratedRootDevMatchingDevMod(result.toInsert, DevMod.DOOR_Z9_LOCK))
            assertEquals(null, DevCreationTemplateData.getGeneratedRootDevMatchingDevMod(result.toInsert, DevMod.DOOR_Z9_LOCK_HAGER))
            // The first door must give 0 from validateAndLog before anything is saved.
            assertEquals(0, db.dbMgr.validateAndLog(org.apache.logging.log4j.LogManager.getLogger(javaClass), doors[0]))
            // The generated doors are not stored until they are saved here.
            doors.forEach { session.save(it) }
            // Only unids leave this transaction, so the next one reloads the doors by id.
            doors.map { it.unid }
        }
        tx { session ->
            val stored = unids.map { session.get(Door::class.java, it) }
            assertEquals(listOf("0", "1", "2"), stored.map { it.address })
            // All three reloaded doors point to the one controller named "Main".
            assertEquals(setOf("Main"), stored.map { it.physicalParent!!.name }.toSet())
            assertEquals(DevMod.DOOR_Z9_LOCK, stored[2].devMod)
        }
        // A fourth door under the same (reloaded) controller takes the next free address.
        tx { session ->
            val controller = session.createCriteria(Controller::class.java).uniqueResult() as Controller
            // With no quantity given, one door is made, and it takes address "3" because 0 to 2
            // are already stored.
            val result = templateData(DevCreationTemplateType.DOOR_Z9_LOCK)
                .generateData_Lock_Licensed(session, node, controller, account)
            assertEquals(listOf("3"), result.toInsert.map { it.address })
        }
    }

    @Test
    fun doorKeepsTheTimeZoneAndDaylightSavingsOfItsParams() {
        tx { session ->
            val controller = saveController(session, "Main", DevMod.IO_CONTROLLER_Z9_LOCK_PLACEHOLDER, "America/New_York")
            val door = templateData(DevCreationTemplateType.DOOR_Z9_LOCK, timeZone = "Europe/Berlin", ignoreDaylightSavings = true)
                .generateData_Lock_Licensed(session, node, controller, account).toInsert.single() as Door
            assertEquals("Europe/Berlin", door.timeZone)
            assertEquals(true, door.ignoreDaylightSavings)
        }
    }

    @Test
    fun placeholderControllerGetsItsDevModAndTimeZone() {
        tx { session ->
            val parent = saveController(session, "Server", null, "US/Eastern")
            val result = templateData(DevCreationTemplateType.IO_CONTROLLER_Z9_LOCK_PLACEHOLDER)
                .generateData_Controller_Licensed(session, node, parent, account)
            val controller = result.toInsert.single() as Controller
            assertEquals(DevMod.IO_CONTROLLER_Z9_LOCK_PLACEHOLDER, controller.devMod)
            assertEquals(DevPlatform.Z9_LOCK, controller.devPlatform)
            assertEquals(DevUse.IO_CONTROLLER_SECONDARY, controller.devUse)
            assertEquals(DevSubType.IO_CONTROLLER_INTEGRATION, controller.devSubType)
            // The parent's zone, mapped to its canonical id.
            assertEquals("America/New_York", controller.timeZone)
            assertEquals(false, controller.ignoreDaylightSavings)
            assertSame(parent, controller.physicalParent)
            assertSame(node, controller.node)
            assertSame(account, controller.account)
            assertEquals(DevCreationTemplateType.IO_CONTROLLER_Z9_LOCK_PLACEHOLDER, controller.devConfig.devCreationTemplateType)
            assertEquals(DevCreationTemplateType.IO_CONTROLLER_Z9_LOCK_PLACEHOLDER, controller.controllerConfig.devCreationTemplateType)
            assertEquals("en", controller.controllerConfig.language)
            assertEquals(false, controller.controllerConfig.devInitiatesConnection)
            assertTrue(controller.enabled)
            assertFalse(controller.name.isNullOrBlank())
            // Saved so that its name counts when the second controller's name is made unique.
            session.save(controller)

            // A zone given in the params is kept.
            val withZone = templateData(DevCreationTemplateType.IO_CONTROLLER_Z9_LOCK_PLACEHOLDER, timeZone = "Europe/Berlin")
                .generateData_Controller_Licensed(session, node, parent, account)
                .toInsert.single() as Controller
            assertEquals("Europe/Berlin", withZone.timeZone)
            assertEquals(DevMod.IO_CONTROLLER_Z9_LOCK_PLACEHOLDER, withZone.devMod)
            // Its generated name is made unique among the account's devs.
            assertFalse(withZone.name == controller.name)
        }
    }
}
