/*
 * Tests the payloads exchanged between the server, a phone and a TestLock. An unpaired door is
 * offered a plain public key exchange carrying the server's identity key, and uploading the lock's
 * own key pairs the door. A paired door gets encrypted bundles of database changes and event
 * controls, each change sent to a phone once. An upload the server accepts lists its id for
 * deletion on the phone. Uploaded event batches become events once, and content the door's key
 * cannot open is acknowledged and skipped. The last test checks the consume-range stores under
 * concurrent additions and that reads return a copy.
 */
package z9.mobilecred.cloudapi

import java.security.interfaces.ECPublicKey
import java.util.Base64
import java.util.concurrent.Callable
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.drivers.access.dataformat.smart.KeystoreKeyLookup
import z9.drivers.redis.LocalSerializingCacheImpl
import z9.drivers.z9lockio.protocol.LockBundleHeader
import z9.drivers.z9lockio.protocol.LockCredTechnology
import z9.drivers.z9lockio.protocol.LockDateTime_ToSecond
import z9.drivers.z9lockio.protocol.LockDbChangeResp
import z9.drivers.z9lockio.protocol.LockDbChange_Config
import z9.drivers.z9lockio.protocol.LockDbChange_Cred
import z9.drivers.z9lockio.protocol.LockDbChange_Hol
import z9.drivers.z9lockio.protocol.LockDbChange_Sched
import z9.drivers.z9lockio.protocol.LockDbChange_SchedPolicy
import z9.drivers.z9lockio.protocol.LockEvt
import z9.drivers.z9lockio.protocol.LockEvtBatch
import z9.drivers.z9lockio.protocol.LockEvtCode
import z9.drivers.z9lockio.protocol.LockEvtContent_BatteryLevel
import z9.drivers.z9lockio.protocol.LockEvtContent_CredUnid
import z9.drivers.z9lockio.protocol.LockEvtControl
import z9.drivers.z9lockio.protocol.LockEvtIdentifierRange
import z9.drivers.z9lockio.protocol.LockEvtModifiers
import z9.drivers.z9lockio.protocol.LockIdentificationType
import z9.drivers.z9lockio.protocol.LockPublicKeyExchange
import z9.om.cred.Cred
import z9.om.cred.CredTechnology
import z9.om.cred.encryptionkeys.EncryptionKey
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Door
import z9.om.evt.EvtCode

@OptIn(ExperimentalUnsignedTypes::class)
class NocPayloadTest {

    /** A registered phone of a cred holder with a Z9 Lock cred, and an unpaired door, all of one account. */
    private fun lockOfPhone(f: ServiceFixture): Triple<TestLock, Cred, Door> {
        val account = f.account()
        val phone = f.Phone()
        val cred = f.cred(f.credHolder(account, phone.phoneNumber))
        val door = f.door(account)
        // The phone registers only after its holder and cred exist.
        phone.register()
        // As the app does first: fetching its creds links the holder's phone to the device.
        phone.call("/mobile-creds")
        return Triple(TestLock(phone, door), cred, door)
    }

    /**
     * Reads the key stored for the door through its encryption key reference; the !! requires the
     * door to be paired.
     */
    private fun storedLockKey(f: ServiceFixture, door: Door): ByteArray = f.tx { s ->
        f.publisher.dbFacadeRef.loadEncryptionKey(s, (s.get(Door::class.java, door.unid) as Door).doorConfig.encryptionKeyRef)!!.bytes
    }

    @Test
    fun unpairedDoorGetsTheServersKeyAndTheLocksKeyPairsIt() = ServiceFixture().use { f ->
        val (lock, cred, door) = lockOfPhone(f)
        // An unpaired door gets exactly one payload.
        val exchange = lock.download().second.single()
        assertEquals("PUBLIC_KEY_EXCHANGE", exchange["classification"].asText())
        // The exchange is not opaque: its content is Base64 of plain packets, since no shared key
        // exists yet.
        assertFalse(exchange["opaque"].asBoolean())
        val packets = parseBundle(Base64.getDecoder().decode(exchange["content"].asText()))
        val header = packets[0].content as LockBundleHeader
        assertEquals(listOf(LockIdentificationType.AUTHORITATIVE_SOURCE, LockIdentificationType.MOBILE, LockIdentificationType.LOCK),
            listOf(header.origin, header.intermediary, header.destination))
        // The origin id is 0 for the authoritative source, and the ids of the phone and lock
        // follow.
        assertEquals(listOf(0UL, lock.mobileId, lock.lockId), listOf(header.originId, header.intermediaryId, header.destinationId))
        // The key offered must be the public key of the "mykey" entry in the server's identity
        // keystore, encoded the way the lock protocol encodes keys.
        val identity = KeystoreKeyLookup(f.config.identityConfig.keystoreConfig).lookupKeyPair(null, "mykey")!!.public as ECPublicKey
        assertArrayEquals(lockCrypto.encodePublicKey(identity), (packets[1].content as LockPublicKeyExchange).publicKeyBytes.toByteArray())

        val (status, body) = lock.pair()
        assertEquals(200, status)
        // The answer lists the id of the pairing upload for deletion on the phone.
        assertEquals("[1]", body!!["delete"].toString())
        // The expected stored bytes are the lock's public key after an encode and decode round
        // trip, in the decoded key's standard encoding.
        val lockPublicKey = lockCrypto.decodePublicKey(lockCrypto.encodePublicKey(lock.keyPair.public as ECPublicKey)).encoded
        assertArrayEquals(lockPublicKey, storedLockKey(f, door))
        val paired = f.evts(door).single()
        assertEquals(EvtCode.DOOR_PAIRED, paired.evtCode)
        // The pairing event names the cred of the phone that carried the upload.
        assertEquals(cred.unid, paired.evtCredRef.unid)
        assertEquals("PAIRED", f.aspects(door)[DevAspect.PAIRING_STATE])
        assertEquals(1, f.tx { s -> s.createCriteria(EncryptionKey::class.java).list().count { (it as EncryptionKey).algorithm == "PUBLIC_EC" } })

        // Another exchange for the paired door is ignored: the key stays, no second event.
        val other = TestLock(lock.phone, door)
        // A second lock with a new key pair uploads its exchange as plain content; the request
        // succeeds but changes nothing.
        assertEquals(200, other.upload(LockPublicKeyExchange(65, lockCrypto.encodePublicKey(other.keyPair.public as ECPublicKey).toUByteArray()), opaque = false).first)
        assertArrayEquals(lockPublicKey, storedLockKey(f, door))
        assertEquals(1, f.evts(door).size)

        // noc-upload-available answers that the ids it was given be uploaded.
        val (availableStatus, available) = lock.phone.call("/noc-upload-available", """{"onMobileDevice":[5,6]}""")
        assertEquals(200, availableStatus)
        // The answer asks for all given ids to be uploaded and for none to be deleted.
        assertEquals("""{"delete":[],"upload":[5,6]}""", available.toString())
    }

    @Test
    fun pairedDoorGetsEncryptedPayloadsOnceAndConfirmedOnesAreDeleted() = ServiceFixture().use { f ->
        val (lock, cred, door) = lockOfPhone(f)
        // A card cred of another holder with access during a schedule; the phone's cred has none.
        val card = f.cred(f.credHolder(cred.account, "+19990001"))
        // The card cred's template gets technology PROX_ANY, which must reappear as the lock
        // technology below.
        f.tx { s -> (s.get(Cred::class.java, card.unid) as Cred).credTemplate.cardPinTemplate.credTechnology = CredTechnology.PROX_ANY }
        val sched = f.allDay(card)
        f.cardAndAccess(card, door, sched)
        lock.pair()

        val nocs = lock.download().second
        // The seven payloads come in a fixed order: config, holidays, schedules, schedule policy,
        // the two event controls, then creds.
        assertEquals(listOf("DB_CHANGE_CONFIG", "DB_CHANGE_HOL", "DB_CHANGE_SCHED", "DB_CHANGE_SCHED_POLICY",
            "EVT_CONTROL_PRIORITY", "EVT_CONTROL_NON_PRIORITY", "DB_CHANGE_CRED"), nocs.map { it["classification"].asText() })
        assertTrue(nocs.all { it["opaque"].asBoolean() })
        val bundles = nocs.map { lock.open(it) }
        for (bundle in bundles) {
            val header = bundle[0].content as LockBundleHeader
            assertEquals(listOf(LockIdentificationType.AUTHORITATIVE_SOURCE, LockIdentificationType.LOCK), listOf(header.origin, header.destination))
            assertEquals(listOf(lock.mobileId, lock.lockId), listOf(header.intermediaryId, header.destinationId))
            // Each opened bundle holds exactly a header and one content packet.
            assertEquals(2, bundle.size)
        }
        val contents = bundles.map { it[1].content }
        assertEquals(listOf(LockDbChange_Config::class, LockDbChange_Hol::class, LockDbChange_Sched::class, LockDbChange_SchedPolicy::class,
            LockEvtControl::class, LockEvtControl::class, LockDbChange_Cred::class), contents.map { it::class })
        // The first event control has priority set and the second does not.
        assertEquals(listOf(true, false), listOf(contents[4], contents[5]).map { (it as LockEvtControl).priority })
        assertEquals(listOf(sched.unid.toUInt()), (contents[2] as LockDbChange_Sched).sched.map { it.unid })
        val creds = contents[6] as LockDbChange_Cred
        // The cred change replaces all creds with only the card cred; the phone's own cred has no
        // access and is left out.
        assertTrue(creds.deleteAllCred)
        assertEquals(listOf(card.unid.toUInt()), creds.upsertOrDeleteCred.map { it.unid })
        assertEquals(LockCredTechnology.PROX_ANY, creds.upsertOrDeleteCred[0].technology)
        assertEquals(0x02, creds.upsertOrDeleteCred[0].schedMaskBytes[0].toInt(), "the schedule's oid 2")

        // What this phone already downloaded is left out; the event controls always come.
        assertEquals(listOf("EVT_CONTROL_PRIORITY", "EVT_CONTROL_NON_PRIORITY"), lock.download().second.map { it["classification"].asText() })

        // The lock confirms the config: that payload, and no other, is ready to delete on the phone.
        val (status, body) = lock.upload(LockDbChangeResp((contents[0] as LockDbChange_Config).requestId), nocId = 7u)
        assertEquals(200, status)
        assertEquals("[7]", body!!["delete"].toString())
        val (configId, schedId) = listOf(nocs[0], nocs[2]).map { it["nocId"].asText().toULong() }
        // The phone still holds the config and schedule payloads, and only the confirmed config id
        // is returned for deletion.
        assertEquals(listOf(configId), lock.download(listOf(configId, schedId)).first)
    }

    @Test
    fun eventBatchesBecomeEventsOnceAndBadContentIsSkipped() = ServiceFixture().use { f ->
        val (lock, cred, door) = lockOfPhone(f)
        lock.pair()
        // The time is set five minutes back with milliseconds cleared, because the lock time keeps
        // whole seconds and hwDateTime is compared exactly.
        val time = DateTime.now(DateTimeZone.UTC).minusMinutes(5).withMillisOfSecond(0)
        // Joda months and days are 1-based, and each field is narrowed to the lock's unsigned
        // field type.
        fun at(t: DateTime) = LockDateTime_ToSecond(t.year.toUShort(), t.monthOfYear.toUByte(), t.dayOfMonth.toUByte(),
            t.hourOfDay.toUByte(), t.minuteOfHour.toUByte(), t.secondOfMinute.toUByte())
        val batch = LockEvtBatch().apply {
            evt = arrayOf(
                LockEvt(at(time), LockEvtCode.DOOR_ACCESS_GRANTED, LockEvtModifiers(), LockEvtContent_CredUnid(LockCredTechnology.BLE_Z9_LOCK, cred.unid.toUInt())),
                LockEvt(at(time.plusSeconds(1)), LockEvtCode.BATTERY_LEVEL, LockEvtModifiers(), LockEvtContent_BatteryLevel().apply { batteryLevel = 87u }))
            // evtCount is set to match the two events in the array.
            evtCount = 2u
        }
        assertEquals("[2]", lock.upload(batch, nocId = 2u).second!!["delete"].toString())
        // The first event is the DOOR_PAIRED from pairing, so it is skipped.
        val evts = f.evts(door).drop(1)
        assertEquals(listOf(EvtCode.DOOR_ACCESS_GRANTED, EvtCode.BATTERY_LEVEL), evts.map { it.evtCode })
        assertEquals(cred.unid, evts[0].evtCredRef.unid)
        assertEquals(time.toDate(), evts[0].hwDateTime)
        assertEquals(87, evts[1].rawValue.toInt())
        val aspects = f.aspects(door)
        assertEquals("87", aspects[DevAspect.BATTERY_LEVEL])
        assertEquals("ONLINE", aspects[DevAspect.COMM_STATE])
        assertEquals("ENCRYPTED", aspects[DevAspect.COMM_ENCRYPTION_STATE])

        // The same batch again, and content the door's key does not open, add nothing.
        assertEquals(200, lock.upload(batch, nocId = 3u).first)
        // The batch is encrypted with a newly generated key that is not the door's key.
        val wrongKey = Base64.getEncoder().encodeToString(lockCrypto.encrypt(serializePackets(batch), lockCrypto.generateSecretKey()))
        val (status, body) = lock.uploadContent(wrongKey, opaque = true, nocId = 4u)
        assertEquals(200, status)
        // Content that cannot be opened is still listed for deletion, so the phone does not keep
        // it.
        assertEquals("[4]", body!!["delete"].toString())
        // One pairing event plus the two batch events, so nothing was added by the last two
        // uploads.
        assertEquals(3, f.evts(door).size)

        // The next event control asks the lock to consume what was received.
        val control = lock.download().second.first { it["classification"].asText() == "EVT_CONTROL_NON_PRIORITY" }
        val consume = (lock.open(control)[1].content as LockEvtControl).consume
        // The consume range runs from the first to the last event received, the access grant to
        // the battery level.
        assertEquals(listOf(LockEvtCode.DOOR_ACCESS_GRANTED, LockEvtCode.BATTERY_LEVEL), listOf(consume.start.evtCode, consume.stop.evtCode))
    }

    @Test
    fun consumeRangesAreKeptWhenAddedAtOnceAndReadAsACopy() {
        // Two callers reach the cache together: the ranges of both are kept.
        var barrier: CyclicBarrier? = CyclicBarrier(2)
        val cache = object : LocalSerializingCacheImpl() {
            override fun get(key: String): Any? = super.get(key).also { barrier?.await(5, TimeUnit.SECONDS) }
            override fun append(key: String, values: List<*>) = super.append(key, values).also { barrier?.await(5, TimeUnit.SECONDS) }
        }
        val shared = NOCPayloadTrackerBackingStoreImpl_DistributedCache(cache)
        val pool = Executors.newFixedThreadPool(2)
        // invokeAll waits for both tasks, and get() rethrows any failure, including a barrier
        // timeout.
        pool.invokeAll(List(2) { Callable { shared.addEvtConsumeRanges(9u, listOf(LockEvtIdentifierRange()), true) } }).forEach { it.get() }
        pool.shutdown()
        // The barrier is cleared so the single-threaded read below does not wait for a second
        // party and time out.
        barrier = null
        assertEquals(2, shared.getLockEvtConsumeRanges(9u, true).size)

        // The in-process store hands out a copy, which later additions leave alone.
        val local = NOCPayloadTrackerBackingStoreImpl()
        local.addEvtConsumeRanges(9u, listOf(LockEvtIdentifierRange()), false)
        // The list is read after one addition and must still hold one range after the second.
        val read = local.getLockEvtConsumeRanges(9u, false)
        local.addEvtConsumeRanges(9u, listOf(LockEvtIdentifierRange()), false)
        assertEquals(1, read.size)
    }
}
