/*
 * Tests how the publisher starts, stops and registers devices, and the device-facing routes it
 * serves, mostly against one shared fixture f. Tests that need https, a stop or a restart build
 * their own fixture and close it themselves. Registration runs preregister, reads the OTP from the
 * SMS outbox, then registers; each JWE route then finds the device by its mobileId. Device aspect
 * states are written on the publisher's executor after a db change or at start, so awaitStates
 * polls the db until the expected values appear.
 */
package z9.mobilecred.cloudapi

import java.io.IOException
import java.nio.file.Files
import org.hibernate.criterion.Restrictions
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import z9.daemon.Z9Daemon
import z9.mobilecred.cloudapi.crypto.JWECrypto
import z9.om.credholder.CredHolderPhone
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.state.DevAspect
import z9.om.dev.state.DevAspectState
import z9.om.mobile.MobileDevice
import z9.om.softwareupdate.SoftwareUpdate
import z9.presentation.SoftwareVersion
import z9.util.KeystoreUtil

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PublisherStartAndRegistrationTest {
    private val f = ServiceFixture()

    @AfterAll
    fun close() = f.close()

    /**
     * mobileId is read as unsigned 64-bit and stored as a signed long: 18446744073709551000
     * becomes -616, because 2^64 is 18446744073709551616.
     */
    private fun device(mobileId: String) = f.tx { s ->
        s.createCriteria(MobileDevice::class.java).add(Restrictions.eq("mobileId", mobileId.toULong().toLong())).uniqueResult() as MobileDevice
    }

    @Test
    fun startThroughRunIsRefusedAtTheLicenceCheck() {
        // A publisher started with plain run goes through the licence check, which throws before
        // any thread starts, so getThreads stays null.
        val p = MobileCredCloudApiPublisher()
        val e = assertThrows<IllegalStateException> { p.run(f.globals, ThreadGroup("refused")) }
        assertEquals("Not licensed: Z9_LOCK", e.message)
        assertNull(p.getThreads())
    }

    @Test
    fun startOverHttpsCreatesIdentityAndWebKeystoresAnswersTheHealthCheckAndStopEndsIt() {
        // This fixture serves https, so it generates its own web keystore and is closed in finally
        // even when an assertion fails.
        val h = ServiceFixture(https = true)
        try {
            assertTrue(Files.exists(h.identityKeystore) && Files.exists(h.dir.resolve("web.jks")))
            val crt = h.dir.resolve("identity.crt")
            // The identity certificate is written beside the keystore, and its EC key is the one
            // that registration hands to phones.
            val identityKey = KeystoreUtil.getPublicKeyFromCrtPem(crt.toFile())
            assertEquals("EC", identityKey.algorithm)
            assertEquals(200, h.get("/health-check").status)
            h.publisher.healthCheck()
            val phone = h.Phone().register()
            assertArrayEquals(identityKey.encoded, phone.serverKey!!.encoded)
            h.publisher.stop()
            // Once stopped, the web server refuses connections, and the client's send throws
            // IOException.
            assertThrows<IOException> { h.get("/health-check") }
            // join waits up to five seconds for the driver threads before the test checks that
            // none is alive.
            h.publisher.join(5000)
            assertTrue(h.publisher.getThreads()!!.none { it.isAlive })
            // The daemon's health check asks the driver, whose executor threads have ended.
            assertEquals(503, h.globals.healthCheckHandler.handleGetHealthCheck(org.apache.logging.log4j.LogManager.getLogger(javaClass)))
        } finally {
            h.close()
        }
    }

    @Test
    fun healthCheck() {
        // The route answers 200, healthCheck returns without throwing, and the running publisher
        // reports its threads.
        assertEquals(200, f.get("/health-check").status)
        f.publisher.healthCheck()
        assertTrue(f.publisher.getThreads()!!.isNotEmpty())
    }

    @Test
    fun preregisterSendsAnOtpAndRegisterWithItAnswersTheServersKey() {
        // A mobileId above 2^63 checks that the unsigned id is stored and found again.
        val phone = f.Phone(mobileId = "18446744073709551000")
        assertEquals(200, phone.preregister().status)
        // The SMS carries a six-digit code and the 15-minute expiry text.
        assertTrue(f.lastSms(phone.phoneNumber)!!.matches(Regex("\\d{6} is your .* verification code\\. It expires in 15 minutes\\.")))
        val r = phone.registerForm(phone.otp())
        assertEquals(200, r.status)
        val identityKey = KeystoreUtil.getPublicKeyFromCrtPem(f.dir.resolve("identity.crt").toFile())
        // The registration reply carries the server's public key in Base64, and it must equal the
        // identity certificate's key.
        phone.serverKey = JWECrypto().decodePublicKeyFromBase64(f.json(r.text)["publicKey"].asText())
        assertArrayEquals(identityKey.encoded, phone.serverKey!!.encoded)
        val stored = device(phone.mobileId)
        assertEquals(phone.phoneNumber, stored.phoneNumber)
        // The stored device keeps the phone number and is marked confirmed after the OTP
        // registration.
        assertTrue(stored.isConfirmed)
        // The device (mobileId above 2^63) is found by the JWE handlers.
        assertEquals(200, phone.call("/mobile-device-info").first)
    }

    @Test
    fun wrongOtpGives400AndAnOtpServesOnce() {
        val phone = f.Phone()
        phone.preregister()
        val otp = phone.otp()
        // The wrong code is chosen so it can never equal the real one: 000001 if the OTP happens
        // to be 000000.
        assertEquals(400, phone.registerForm(if (otp == "000000") "000001" else "000000").status)
        // The correct OTP is refused as well, since the failed attempt has already used it up.
        assertEquals(400, phone.registerForm(otp).status)
    }

    @Test
    fun byProxyNeedsNoOtpAndReRegisteringADifferentKeyGives400() {
        val phone = f.Phone()
        // By proxy needs no OTP; the form leaves the null otp out, and registering again with the
        // same key still answers 200.
        assertEquals(200, phone.registerForm(null, byProxy = true).status)
        assertEquals(200, phone.registerForm(null, byProxy = true).status)
        // Same phone number and mobileId, but a new key pair from the Phone constructor, so the
        // server refuses it with 400.
        val sameIdNewKey = f.Phone(phone.phoneNumber, phone.mobileId)
        assertEquals(400, sameIdNewKey.registerForm(null, byProxy = true).status)
    }

    @Test
    fun mobileDeviceInfoAnswersAdministratorAndRebrandingCodeOfTheHoldersCreds() {
        val account = f.account()
        val phone = f.Phone()
        val holder = f.credHolder(account, phone.phoneNumber)
        // The holder has two creds, one of them an administrator cred, and both templates carry
        // rebranding code 7.
        f.cred(holder, administrator = true, rebrandingCode = 7)
        f.cred(holder, rebrandingCode = 7)
        phone.register()
        val (status, json) = phone.call("/mobile-device-info")
        assertEquals(200, status)
        assertEquals(true, json!!["administrator"].asBoolean())
        assertEquals(7, json["rebrandingCode"].asInt())
        // Registration links the holder's phone row to the new device.
        val linked = f.tx { s -> (s.createCriteria(CredHolderPhone::class.java).add(Restrictions.eq("phoneNumber", phone.phoneNumber)).uniqueResult() as CredHolderPhone).mobileDevice?.mobileId }
        assertEquals(phone.mobileId.toLong(), linked)

        // A registered phone whose number belongs to no holder is no administrator.
        val other = f.Phone().register()
        assertEquals(false, other.call("/mobile-device-info").second!!["administrator"].asBoolean())
        // An unknown mobileId gives 404 even without any jweContent.
        assertEquals(404, f.postForm("/mobile-device-info", mapOf("mobileId" to "424242")).status)
    }

    @Test
    fun registeringANewDeviceWithTheSamePhoneNumberRemovesTheOldOne() {
        val holder = f.credHolder(f.account(), "+15550000")
        f.cred(holder, administrator = true)
        val old = f.Phone("+15550000").register()
        assertEquals(true, old.call("/mobile-device-info").second!!["administrator"].asBoolean())
        // Registering a second device with the same number removes the first, whose calls then get
        // 404.
        val new = f.Phone("+15550000").register()
        assertEquals(404, old.call("/mobile-device-info").first)
        assertEquals(true, new.call("/mobile-device-info").second!!["administrator"].asBoolean())
    }

    @Test
    fun setPushTokenStoresTheToken() {
        val phone = f.Phone().register()
        // The push token travels inside the signed and encrypted payload.
        val (status, json) = phone.call("/set-push-token", """{"pushToken":"token-1"}""")
        assertEquals(200, status)
        assertEquals(true, json!!["success"].asBoolean())
        assertEquals(phone.mobileId, json["mobileId"].asText())
        assertEquals("token-1", device(phone.mobileId).pushToken)
    }

    @Test
    fun softwareUpdatesNeedAnAdministratorListOnlyValidZ9LockUpdatesAndServeTheFile() {
        // The local helper saves a door update whose file name is derived from version and devMod;
        // a null version or devMod stays null.
        fun update(devMod: DevMod?, version: String?, devPlatform: DevPlatform = DevPlatform.Z9_LOCK) = f.tx { s ->
            SoftwareUpdate().apply {
                devType = DevType.DOOR; this.devPlatform = devPlatform; this.devMod = devMod
                versionNumber = version; filename = "fw-$version-$devMod.bin"; fileSize = 3L
            }.also { s.save(it) }
        }
        // Only a door update with a Z9 Lock model, a version and the Z9_LOCK platform should be
        // listed: the null model, the placeholder model and the PKOC platform are all excluded.
        val valid = update(DevMod.DOOR_Z9_LOCK, "1.2.3")
        val hager = update(DevMod.DOOR_Z9_LOCK_HAGER, "2.0.0")
        val noVersion = update(DevMod.DOOR_Z9_LOCK, null)
        update(null, "1.0.0")
        update(DevMod.IO_CONTROLLER_Z9_LOCK_PLACEHOLDER, "1.0.1")
        update(DevMod.DOOR_Z9_LOCK, "9.9.9", DevPlatform.PKOC)

        val account = f.account()
        val plain = f.Phone().also { f.cred(f.credHolder(account, it.phoneNumber)) }.register()
        // A holder without an administrator cred is refused with 403.
        assertEquals(403, plain.call("/software-update-info-list").first)
        val admin = f.Phone().also { f.cred(f.credHolder(account, it.phoneNumber), administrator = true) }.register()
        val (status, json) = admin.call("/software-update-info-list")
        assertEquals(200, status)
        // The list keeps save order, and model numbers the Z9 Lock door models: 0 for the plain
        // model, 1 for the Hager one.
        assertEquals(listOf(Triple(valid.unid, "1.2.3", 0), Triple(hager.unid, "2.0.0", 1)),
            json!!["list"].map { Triple(it["unid"].asInt(), it["version"].asText(), it["model"].asInt()) })
        assertEquals(valid.filename, json["list"][0]["filename"].asText())

        // The file is served from a folder named after the platform, under the software update
        // path.
        val file = Files.createDirectories(f.softwareUpdateDir.resolve("Z9_LOCK")).resolve(valid.filename)
        Files.write(file, byteArrayOf(1, 2, 3))
        val served = f.get("/software-update/${valid.unid}")
        assertEquals(200, served.status)
        assertArrayEquals(byteArrayOf(1, 2, 3), served.body)
        // No file was written for the Hager update, so it gives 404, while the update without a
        // version gives 403.
        assertEquals(404, f.get("/software-update/${hager.unid}").status)
        assertEquals(403, f.get("/software-update/${noVersion.unid}").status)
    }

    @Test
    fun rebrandingPackageServesTheZipAnd404ForAnUnknownCodeAnd400ForABadOne() {
        // Arbitrary bytes, which are compared verbatim with the body served.
        val zip = byteArrayOf(0x50, 0x4b, 3, 4, 9)
        Files.write(f.rebrandingDir.resolve("42.zip"), zip)
        val r = f.get("/rebranding-package/42")
        assertEquals(200, r.status)
        assertArrayEquals(zip, r.body)
        assertEquals(404, f.get("/rebranding-package/43").status)
        // A code that is not a number is refused with 400, and an unknown number with 404.
        assertEquals(400, f.get("/rebranding-package/x42").status)
    }

    /** The aspects of the device once they hold all of expected (the change is handled on the executor). */
    private fun awaitStates(devUnid: Int, expected: Map<DevAspect, String>, f: ServiceFixture = this.f): Map<DevAspect, String?> {
        // The first check runs on an empty map, so the loop always polls at least once.
        var states: Map<DevAspect, String?> = emptyMap()
        val until = System.currentTimeMillis() + 10_000
        // The loop polls every 50 ms for up to 10 seconds; on timeout it returns whatever it last
        // read, so the caller's assertEquals shows the difference.
        while (System.currentTimeMillis() < until && !states.entries.containsAll(expected.entries)) {
            Thread.sleep(50)
            states = f.tx { s ->
                @Suppress("UNCHECKED_CAST")
                (s.createCriteria(DevAspectState::class.java).add(Restrictions.eq("devUnid", devUnid)).list() as List<DevAspectState>)
                    .associate { it.devAspect to it.value }
            }
        }
        // Only the expected aspects are returned, so aspects the test does not name cannot fail
        // the comparison.
        return states.filterKeys { it in expected }
    }

    @Test
    fun committedInsertsSetTheDoorsPairingAndCommAspectsAndThePlaceholderControllerOnline() {
        // Committing the door and its placeholder controller reaches the publisher through the
        // fixture's db change listener.
        val door = f.door(f.account(), externalId = "778899")
        val doorStates = mapOf(DevAspect.PAIRING_STATE to "UNPAIRED", DevAspect.COMM_STATE to "OFFLINE",
            DevAspect.COMM_OFFLINE_REASON to "UNPAIRED", DevAspect.SERIAL_NUMBER to "778899")
        assertEquals(doorStates, awaitStates(door.unid, doorStates))
        // The placeholder controller is reported online and encrypted, at the daemon's own
        // software version.
        val controllerStates = mapOf(DevAspect.COMM_STATE to "ONLINE", DevAspect.COMM_ENCRYPTION_STATE to "ENCRYPTED",
            DevAspect.SOFTWARE_VERSION to SoftwareVersion.VERSION)
        assertEquals(controllerStates, awaitStates(door.physicalParent.unid, controllerStates))
    }

    @Test
    fun startSetsTheStatesOfPlaceholderControllersAndTheirDoors() {
        // This fixture's publisher is stopped, so a fixture of its own keeps f running for the
        // other tests.
        ServiceFixture().use { h ->
            val door = h.door(h.account(), externalId = "5")
            h.publisher.stop()
            // All states are deleted, so any state found later was written by the restarted
            // publisher.
            h.tx { s -> s.createQuery("delete from DevAspectState").executeUpdate() }
            val restarted = MobileCredCloudApiPublisher()
            try {
                // A restarted daemon builds its globals anew: claims the stopped publisher took are gone.
                restarted.runLicensed(Z9Daemon.buildGlobals(h.config, h.db), ThreadGroup("restarted"))
                val doorStates = mapOf(DevAspect.PAIRING_STATE to "UNPAIRED", DevAspect.SERIAL_NUMBER to "5")
                assertEquals(doorStates, awaitStates(door.unid, doorStates, h))
                val controllerStates = mapOf(DevAspect.COMM_STATE to "ONLINE")
                assertEquals(controllerStates, awaitStates(door.physicalParent.unid, controllerStates, h))
            } finally {
                // Only the restarted publisher is stopped here; use then closes the fixture, which
                // stops its first publisher again and deletes its db.
                restarted.stop()
            }
        }
    }
}
