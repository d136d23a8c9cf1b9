/*
 * Checks that mobile credentials carry a per-lock authorization for a cred that has access on a
 * paired door. Through /mobile-creds the licence check leaves out every cred. The test then calls
 * mobileCredsLicensed directly in one transaction for a cred with access and one without,
 * collecting both results in one list. The authorization element's opaque content is decrypted
 * with the lock's key and parsed as a bundle: a header routed from the authoritative source
 * through the phone to the lock, then a LockCredAuthorization. That authorization holds the cred,
 * its schedule and the same shared secret the element carries in Base64.
 */
package z9.mobilecred.cloudapi

import java.util.Base64
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.drivers.z9lockio.protocol.LockBundleHeader
import z9.drivers.z9lockio.protocol.LockCredAuthorization
import z9.drivers.z9lockio.protocol.LockIdentificationType
import z9.mobilecred.cloudapi.data.GroupedCredential
import z9.om.cred.Cred
import z9.om.dev.types.Door

@OptIn(ExperimentalUnsignedTypes::class)
class MobileCredsTest {

    @Test
    fun credWithAccessOnAPairedDoorGetsAnAuthorizationForThePhoneAndLock() = ServiceFixture().use { f ->
        val account = f.account()
        val phone = f.Phone()
        val holder = f.credHolder(account, phone.phoneNumber)
        val cred = f.cred(holder)
        val noAccess = f.cred(holder)
        val door = f.door(account)
        val sched = f.allDay(cred)
        f.cardAndAccess(cred, door, sched)
        // With a null door, this cred gets a card but no access anywhere.
        f.cardAndAccess(noAccess, null)
        phone.register()
        val lock = TestLock(phone, door)
        // Pairing gives the door the lock key that the opaque content is encrypted with.
        lock.pair()

        // Through the API the licence check leaves out every cred: no account is licensed.
        val (status, body) = phone.call("/mobile-creds")
        assertEquals(200, status)
        // Even with no creds the response carries a positive updateId.
        assertTrue(body!!["updateId"].asLong() > 0)
        assertEquals(0, body["groupedCredentials"].size())

        // Behind the check:
        val grouped = arrayListOf<GroupedCredential>()
        f.tx { s ->
            val ctx = f.publisher.loadMobileDeviceContext(phone.mobileId, s, "test")
            // Every door is passed in, and the method decides which ones this cred may open.
            val doors = s.createCriteria(Door::class.java).list().map { it as Door }
            for (c in listOf(cred, noAccess)) {
                // Each call appends to grouped, so the order of the loop sets the order of the
                // result.
                f.publisher.mobileCredsLicensed(s.get(Cred::class.java, c.unid) as Cred, doors, DateTime(), lock.mobileId, ctx, s, grouped)
            }
        }
        assertEquals(listOf(cred.unid, noAccess.unid), grouped.map { it.unid })
        // A cred without access still gets a group, with no elements.
        assertEquals(0, grouped[1].credentials.size, "no access, no element")
        val element = grouped[0].credentials.single()
        assertEquals(lock.lockId, element.lockId)
        // Unids are compared as UInt, the type used in the lock protocol fields.
        assertEquals(cred.unid.toUInt(), element.transparentCred.unid)

        val bundle = parseBundle(lockCrypto.decrypt(Base64.getDecoder().decode(element.opaqueContent), lock.key))
        val header = bundle[0].content as LockBundleHeader
        assertEquals(listOf(LockIdentificationType.AUTHORITATIVE_SOURCE, LockIdentificationType.MOBILE, LockIdentificationType.LOCK),
            listOf(header.origin, header.intermediary, header.destination))
        assertEquals(listOf(lock.mobileId, lock.lockId), listOf(header.intermediaryId, header.destinationId))
        val authorization = bundle[1].content as LockCredAuthorization
        assertEquals(listOf(lock.mobileId, lock.lockId), listOf(authorization.mobileId, authorization.lockId))
        assertEquals(cred.unid.toUInt(), authorization.cred.unid)
        assertEquals(0x02, authorization.cred.schedMaskBytes[0].toInt(), "the schedule's oid 2")
        assertEquals(1, authorization.numSchedUnids.toInt())
        assertEquals(sched.unid.toUInt(), authorization.schedUnids[0])
        assertArrayEquals(Base64.getDecoder().decode(element.sharedSecret), authorization.sharedSecretBytes.toByteArray())
        // The shared secret is 16 bytes and equals the Base64-decoded secret given to the phone
        // alongside the element.
        assertEquals(16, authorization.numSharedSecretBytes.toInt())
    }
}
