/*
 * Tests the lock information endpoints and lock creation and unpairing. An administrator's phone
 * lists every door of its account with a paired flag, while a plain holder sees only paired doors
 * it has access to, and single lookups give 403 or 404 to match. Through the API, lock-create and
 * lock-unpair stop at the licence check. behind opens a session, loads the phone's
 * MobileDeviceContext and the account in it, and calls the licensed methods directly to test the
 * serial-number and account checks. Unpairing removes the door's key, records DOOR_UNPAIRED and
 * resets the pairing state, and doorForget_singleDev does the same without a cred.
 */
package z9.mobilecred.cloudapi

import com.fasterxml.jackson.databind.JsonNode
import org.hibernate.Session
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import z9.db.SessionHolder
import z9.mobilecred.cloudapi.data.LockCreateRequest
import z9.mobilecred.cloudapi.data.LockUnpairRequest
import z9.om.Account
import z9.om.Node
import z9.om.cred.encryptionkeys.EncryptionKey
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Door
import z9.om.evt.EvtCode
import z9.webserver.BadRequestException
import z9.webserver.NotFoundException

class LockInfoAndCreateTest {

    /**
     * The phone is not registered here; callers chain register() after the holder and cred exist.
     */
    private fun ServiceFixture.phoneWithCred(account: Account, administrator: Boolean) =
        Phone().also { cred(credHolder(account, it.phoneNumber), administrator) }

    /**
     * Maps each entry of "list" from name to paired; for example [{"name":"A","paired":true}]
     * gives {A=true}.
     */
    private fun JsonNode.pairedByName() = this["list"].associate { it["name"].asText() to it["paired"].asBoolean() }

    @Test
    fun administratorSeesUnpairedLocksAndAHolderOnlyPairedOnesItMayOpen() = ServiceFixture().use { f ->
        val account = f.account()
        val admin = f.phoneWithCred(account, administrator = true).register()
        val holder = f.Phone()
        // As with the administrator, the cred exists before the phone registers.
        val cred = f.cred(f.credHolder(account, holder.phoneNumber))
        holder.register()
        val (front, back, side) = List(3) { f.door(account) }
        // Only front gets a card with access. side is paired but without access for this holder,
        // and back stays unpaired.
        f.cardAndAccess(cred, front)
        TestLock(admin, front).pair()
        TestLock(admin, side).pair()

        // The administrator sees all three doors, paired or not, while the holder sees only front,
        // which is both paired and accessible.
        assertEquals(mapOf(front.name to true, back.name to false, side.name to true), admin.call("/lock-info-list").second!!.pairedByName())
        assertEquals(mapOf(front.name to true), holder.call("/lock-info-list").second!!.pairedByName())

        val (status, info) = holder.call("/lock-info/${front.unid}")
        assertEquals(200, status)
        assertEquals(listOf(front.unid.toString(), front.externalId, "0", "true"),
            listOf("unid", "serialNumber", "model", "paired").map { info!![it].asText() })
        // back is refused because it is unpaired and the holder is not an administrator, side
        // because the holder lacks access, and an unknown unid gives 404.
        assertEquals(403, holder.call("/lock-info/${back.unid}").first, "unpaired, not administrator")
        assertEquals(403, holder.call("/lock-info/${side.unid}").first, "no access")
        assertEquals(404, holder.call("/lock-info/999999").first)
        // An administrator may look up an unpaired door, which reports paired false.
        assertEquals(false, admin.call("/lock-info/${back.unid}").second!!["paired"].asBoolean())
    }

    /** Runs block behind the licence check: in a session, with the phone's context and the account loaded there. */
    private fun <T> ServiceFixture.behind(phone: ServiceFixture.Phone, account: Account, block: (Session, MobileCredCloudApiPublisher.MobileDeviceContext, Set<Account>) -> T): T {
        // The block runs in its own session, which the finally always closes, even when the block
        // throws as several callers expect.
        val session = db.openSession()
        try {
            val ctx = publisher.loadMobileDeviceContext(phone.mobileId, session, "test")
            // The account is loaded again in this session, so the block gets an entity attached to
            // the session it uses.
            return block(session, ctx, setOf(session.get(Account::class.java, account.unid) as Account))
        } finally {
            db.closeSession(session)
        }
    }

    /**
     * Loads every EncryptionKey and counts those with algorithm PUBLIC_EC, the kind stored for a
     * paired lock's public key.
     */
    private fun keyCount(f: ServiceFixture) = f.tx { s -> s.createCriteria(EncryptionKey::class.java).list().count { (it as EncryptionKey).algorithm == "PUBLIC_EC" } }

    @Test
    fun lockCreateAndUnpairStopAtTheLicenceCheckAndBehindItCheckSerialAndAccount() = ServiceFixture().use { f ->
        val account = f.account()
        f.tx { s -> s.save(Node().apply { name = "Acme"; nodeId = 42; this.account = account }) }
        val admin = f.phoneWithCred(account, administrator = true).register()
        f.tx { s -> f.mobileDevice(admin, s).language = "en" }
        val door = f.door(account)
        // A door of another account, used to show that unpairing is limited to the caller's
        // accounts.
        val foreign = f.door(f.account("Other"))
        admin.call("/mobile-creds") // links the holder's phone to the device
        // Pairing stores one PUBLIC_EC key, so the count below starts at 1.
        TestLock(admin, door).pair()

        assertEquals(403, admin.call("/lock-create", """{"name":"New","serialNumber":"777","model":0}""").first)
        assertEquals(403, admin.call("/lock-unpair", """{"unid":${door.unid}}""").first)
        // Both requests are refused with 403, so the key from pairing is still there.
        assertEquals(1, keyCount(f))

        // Behind the check: a serial number in use is refused before anything is made; a new one
        // reaches the device creation template, whose own licence check refuses it.
        fun create(serial: String) = f.behind(admin, account) { s, ctx, accounts ->
            admin.jsonOf { f.publisher.lockCreateLicensed(it, ctx, LockCreateRequest("New", serial, 1, "UTC", false), accounts, s) }
        }
        // A serial number already held by a door is refused with BadRequestException carrying that
        // number.
        assertEquals("Lock with serial number ${door.externalId} already exists", assertThrows(BadRequestException::class.java) { create(door.externalId) }.message)
        // A new serial gets past the serial check and is then refused with "Not licensed:
        // Z9_LOCK"; the next line shows that still only the two doors exist.
        assertEquals("Not licensed: Z9_LOCK", assertThrows(IllegalStateException::class.java) { create("777") }.message)
        assertEquals(2, f.tx { s -> s.createCriteria(Door::class.java).list().size })

        fun unpair(d: Door) = f.behind(admin, account) { s, ctx, accounts ->
            admin.jsonOf { f.publisher.lockUnpairLicensed(it, ctx, LockUnpairRequest(d.unid), accounts, s) }
        }
        // The other account's door is not among the accounts passed in, so it is reported as not
        // found.
        assertThrows(NotFoundException::class.java) { unpair(foreign) }
        val info = unpair(door)
        // The unpair answer reports the door as unpaired; after it the door has no key reference,
        // no PUBLIC_EC key is left, and the last event is DOOR_UNPAIRED.
        assertEquals(listOf(door.unid.toString(), door.externalId, "false"), listOf("unid", "serialNumber", "paired").map { info[it].asText() })
        assertNull(f.tx { s -> (s.get(Door::class.java, door.unid) as Door).doorConfig.encryptionKeyRef })
        assertEquals(0, keyCount(f))
        val unpaired = f.evts(door).last()
        assertEquals(EvtCode.DOOR_UNPAIRED, unpaired.evtCode)
        // The unpair event names the same cred as the first event, the DOOR_PAIRED one.
        assertEquals(f.evts(door).first().evtCredRef.unid, unpaired.evtCredRef.unid, "the administrator's cred, as for DOOR_PAIRED")
        assertEquals("UNPAIRED", f.aspects(door)[DevAspect.PAIRING_STATE])
        // Once unpaired, the door is offered only a public key exchange again, as a new lock would
        // be.
        assertEquals(listOf("PUBLIC_KEY_EXCHANGE"), TestLock(admin, door).download().second.map { it["classification"].asText() })

        // The daemon's doorForget_singleDev does the same, with no phone to name.
        TestLock(admin, door).pair()
        // SessionHolder wraps the fixture database and the open transaction session for the call.
        f.tx { s -> f.publisher.doorForget_singleDev(SessionHolder(f.db, s), s.get(Door::class.java, door.unid) as Door) }
        assertEquals(0, keyCount(f))
        // The events so far, in order: pair, unpair through the API, pair again, then the forget
        // call.
        assertEquals(listOf(EvtCode.DOOR_PAIRED, EvtCode.DOOR_UNPAIRED, EvtCode.DOOR_PAIRED, EvtCode.DOOR_UNPAIRED), f.evts(door).map { it.evtCode })
        // The forget path records DOOR_UNPAIRED without a cred.
        assertNull(f.evts(door).last().evtCredRef)
    }
}
