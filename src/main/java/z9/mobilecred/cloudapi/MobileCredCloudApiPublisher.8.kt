package z9.mobilecred.cloudapi

import io.javalin.http.Context
import java.security.interfaces.ECPublicKey
import java.util.concurrent.ThreadLocalRandom
import kotlin.math.abs
import org.hibernate.criterion.DetachedCriteria
import org.hibernate.criterion.Order
import org.joda.time.DateTime
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.z9lockio.Domain2Z9Lock
import z9.drivers.z9lockio.crypto.Z9LockCrypto
import z9.drivers.z9lockio.protocol.LockBundleHeader
import z9.drivers.z9lockio.protocol.LockCred
import z9.drivers.z9lockio.protocol.LockCredTechnology
import z9.drivers.z9lockio.protocol.LockDateTime_ToSecond
import z9.drivers.z9lockio.protocol.LockDbChange_Config
import z9.drivers.z9lockio.protocol.LockDbChange_Cred
import z9.drivers.z9lockio.protocol.LockDbChange_Hol
import z9.drivers.z9lockio.protocol.LockDbChange_Sched
import z9.drivers.z9lockio.protocol.LockDbChange_SchedPolicy
import z9.drivers.z9lockio.protocol.LockEvtControl
import z9.drivers.z9lockio.protocol.LockIdentificationType
import z9.drivers.z9lockio.protocol.LockPacket
import z9.drivers.z9lockio.protocol.LockPublicKeyExchange
import z9.mobilecred.cloudapi.data.NOCDownloadRequest
import z9.mobilecred.cloudapi.data.NOCDownloadResponse
import z9.mobilecred.cloudapi.data.NOCPayload
import z9.obfuscation.Obfuscate
import z9.om.AccountLinked
import z9.om.ObjPropertyAuto
import z9.om.cred.CredTemplate
import z9.om.dev.types.Door
import z9.om.sched.HolCal
import z9.om.sched.HolType
import z9.om.sched.Sched
import z9.webserver.BadRequestException
import z9.webserver.HttpStatusCodeException
import z9.xml.CredRef
import z9.xml.DoorRef
import z9.xml.EncryptionKeyRefRef

@Obfuscate
class MobileCredCloudApiPublisher : DriverBase() {
    private lateinit var nocPayloadTracker: NOCPayloadTracker

    private val domain2Z9Lock = Domain2Z9Lock()
    private val z9LockCrypto: Z9LockCrypto? = Z9LockCrypto.INSTANCE()

    private lateinit var publicKey: ECPublicKey

    private fun nocDownload(ctx: Context) {
        // Starts empty so the catch blocks can log before the device context has loaded.
        var logPrefix = ""
        val mobileIdStr = ctx.formParam("mobileId")
            ?: throw BadRequestException("Missing form parameter: mobileId")
        val jweContent = ctx.formParam("jweContent")
            ?: throw BadRequestException("Missing form parameter: jweContent")
        if (logger.isDebugEnabled) logger.debug("post: " + ctx.path())

        // short-lived session, per-NOC-exchange
        val session = dbFacade.openSession()
        try {
            val mobileDeviceCtx = loadMobileDeviceContext(mobileIdStr, session, "nocDownload")
            logPrefix = mobileDeviceCtx.logPrefix
            val mobileDevice = mobileDeviceCtx.mobileDevice
            val mobileId = mobileDeviceCtx.mobileId

            // The request is decrypted and parsed before any door is read. A failure here ends the
            // call through the outer catch.
            val parsedNOCDownloadRequest = decryptAndParseJson(mobileDeviceCtx, jweContent, "nocDownload", NOCDownloadRequest::class.java)

            // NOC payloads and NOC IDs to readyToDeleteOnMobileDevice for this single /nocDownload response
            val resultDeleteOnMobileDevice = nocPayloadTracker.readyToDeleteOnMobileDevice(mobileDevice, parsedNOCDownloadRequest.onMobileDevice, session)
            val resultNOCs = mutableListOf<NOCPayload>()

            // iterate over doors with these criteria:
            val doorCriteria = session.createCriteria(Door::class.java)
                .add(z9LockDevModCriteria())
            // Every door matching z9LockDevModCriteria is considered, whatever the device asked
            // for.
            val doors = doorCriteria.list() as List<Door>
            if (logger.isDebugEnabled) logger.debug("${mobileDeviceCtx.logPrefix}nocDownload: doors: ${doors.size}")

            doors.forEach { door ->
                try {
                    if (logger.isDebugEnabled) logger.debug("${mobileDeviceCtx.logPrefix}nocDownload:  ${DoorRef(door)}")

                    // A door without externalId is skipped, and the catch below logs it at info.
                    if (door.externalId == null) throw SkipDomainObjectException("Door has no externalId")
                    val lockId = door.getLockId()

                    val doorEncryptionKeyRef = door.doorConfig.encryptionKeyRef
                    val isNewlyPaired = doorEncryptionKeyRef == null
                    // A door without an EncryptionKeyRef gets only the public key exchange, sent
                    // as transparent content with the flag false. Paired doors get opaque content
                    // with the flag true, built from the door and session.
                    if (isNewlyPaired) {
                        logger.info("${mobileDeviceCtx.logPrefix}nocDownload:  ${DoorRef(door)}: unpaired (no EncryptionKeyRef), will send LockPublicKeyExchange")

                        // CASE 1a: not yet paired (initial pairing): send LockPublicKeyExchange
                        val lockPublicKeyExchange = LockPublicKeyExchange()
                        // z9LockCrypto is nullable and the !! throws when INSTANCE() returned
                        // null. The per-door catch below logs it, and the other doors are still
                        // processed.
                        lockPublicKeyExchange.publicKeyBytes = z9LockCrypto!!.encodePublicKey(publicKey).toUByteArray()
                        // The count is stored as a signed Byte, so only key encodings of up to 127
                        // bytes keep a positive count.
                        lockPublicKeyExchange.numPublicKeyBytes = lockPublicKeyExchange.publicKeyBytes.size.toByte()
                        if (logger.isTraceEnabled) logger.trace("${mobileDeviceCtx.logPrefix}lockPublicKeyExchange.numPublicKeyBytes=${lockPublicKeyExchange.numPublicKeyBytes}")

                        val newlyPairedLockPackets = listOf(
                            LockPacket().apply { content = lockPublicKeyExchange }
                        )
                        // Uses the same default value as bundleExpires below.
                        val newlyPairedExpires = LockDateTime_ToSecond()
                        for (lockPacket in newlyPairedLockPackets) {
                            val newlyPairedLockBundleHeader = LockBundleHeader(
                                LockIdentificationType.AUTHORITATIVE_SOURCE,
                                LockIdentificationType.MOBILE,
                                LockIdentificationType.LOCK,
                                0uL,
                                mobileId,
                                lockId,
                                newlyPairedExpires,
                                false,
                                1u
                            )
                            val lockPacketsNewlyPairedBundle = listOf(
                                LockPacket().apply { content = newlyPairedLockBundleHeader },
                                lockPacket
                            )
                            val newlyPairedTransparentContent = lockPacketsNewlyPairedBundle.toTransparentContentBase64()
                            val newlyPairedNocId = nextNocId()
                            val newlyPairedNoc = NOCPayload(
                                lockPacket.toNOCPayloadClassification(),
                                lockId,
                                newlyPairedNocId,
                                false,
                                newlyPairedTransparentContent
                            )

                            logger.info("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}: LockPublicKeyExchange: id=${newlyPairedNocId.toULong()}")
                            resultNOCs.add(newlyPairedNoc)
                        }
                    } else {
                        if (logger.isDebugEnabled) logger.debug("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}: ${EncryptionKeyRefRef(door.doorConfig.encryptionKeyRef)}")

                        // CASE 1b: already paired: send config, holidays, schedules, schedule policies and event controls
                        val contentHashes = mutableMapOf<LockPacket, String>() // content hash per tracked packet

                        val pDbChangeConfig: LockPacket = LockDbChange_Config().let { dbChange ->
                            val hql_criteria = DetachedCriteria.forClass(CredTemplate::class.java)
                            DbFacade.addAccountCriteria(door as AccountLinked, hql_criteria)
                            // Sorting by unid gives the same order on every call, so unchanged
                            // templates build the same packet and the same content hash.
                            hql_criteria.addOrder(Order.asc(ObjPropertyAuto.CredTemplate.unid.propertyName))
                            val credTemplates = DbFacade.getExecutableCriteria(hql_criteria, session)
                                .list() as List<CredTemplate>
                            if (logger.isDebugEnabled) logger.debug("${mobileDeviceCtx.logPrefix}nocDownload: credTemplates: ${credTemplates.size}")
                            val lockConfig = domain2Z9Lock.toLockConfig(door, credTemplates)
                            dbChange.updateConfig = arrayOf(lockConfig)
                            dbChange.updateConfigPresent = 1
                            if (logger.isDebugEnabled) logger.debug("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}: adding NOC containing $dbChange")
                            LockPacket().apply { content = dbChange }
                        }.apply {
                            // The hash is taken before requestId is assigned, so it cannot depend
                            // on this call's random requestId.
                            contentHashes[this] = this.contentHash(lockId, doorEncryptionKeyRef)
                            (this.content as LockDbChange_Config).requestId = abs(ThreadLocalRandom.current().nextLong())
                        }

                        // Built once per door and shared by the holiday and schedule packets, so
                        // it must exist before both.
                        val holTypeUnidToIndex = run {
                            val hql_criteria = DetachedCriteria.forClass(HolType::class.java)
                            DbFacade.addAccountCriteria(door as AccountLinked, hql_criteria)
                            hql_criteria.addOrder(Order.asc(ObjPropertyAuto.HolType.unid.propertyName))
                            val holTypes = DbFacade.getExecutableCriteria(hql_criteria, session)
                                .list() as List<HolType>
                            domain2Z9Lock.buildHolTypeUnidToIndex(holTypes)
                        }

                        val pDbChangeHol: LockPacket = LockDbChange_Hol().let { dbChange ->
                            val holCalSingleton = DbFacade.getSingletonHolCal(session, door as AccountLinked)
                            val holCal = holCalSingleton ?: HolCal() // no HolCal yet: use an empty one
                            domain2Z9Lock.toLockHols(holCal, holTypeUnidToIndex, dbChange)
                            if (logger.isDebugEnabled) logger.debug("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}: adding NOC containing $dbChange")
                            LockPacket().apply { content = dbChange }
                        }.apply {
                            contentHashes[this] = this.contentHash(lockId, doorEncryptionKeyRef)
                            (this.content as LockDbChange_Hol).requestId = abs(ThreadLocalRandom.current().nextLong())
                        }

                        // schedUnidToOid maps Sched.unid (Int) to an OID UByte index; for SchedPolicy
                        val schedUnidToOid = HashMap<Int, UByte>()
                        val pDbChangeSched: LockPacket = LockDbChange_Sched().let { dbChange ->
                            val hql_criteria = DetachedCriteria.forClass(Sched::class.java)
                            DbFacade.addAccountCriteria(door as AccountLinked, hql_criteria)
                            hql_criteria.addOrder(Order.asc(ObjPropertyAuto.Sched.unid.propertyName))
                            val scheds = DbFacade.getExecutableCriteria(hql_criteria, session)
                                .list() as List<Sched>
                            domain2Z9Lock.toLockScheds(scheds, holTypeUnidToIndex, schedUnidToOid, dbChange)
                            if (logger.isDebugEnabled) logger.debug("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}: adding NOC containing $dbChange")
                            LockPacket().apply { content = dbChange }
                        }.apply {
                            contentHashes[this] = this.contentHash(lockId, doorEncryptionKeyRef)
                            (this.content as LockDbChange_Sched).requestId = abs(ThreadLocalRandom.current().nextLong())
                        }

                        val pDbChangeSchedPolicy: LockPacket = LockDbChange_SchedPolicy().let { dbChange ->
                            domain2Z9Lock.toLockSchedPolicies(door, dbFacade, schedUnidToOid, dbChange)
                            if (logger.isDebugEnabled) logger.debug("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}: adding NOC containing $dbChange")
                            LockPacket().apply { content = dbChange }
                        }.apply {
                            contentHashes[this] = this.contentHash(lockId, doorEncryptionKeyRef)
                            (this.content as LockDbChange_SchedPolicy).requestId = abs(ThreadLocalRandom.current().nextLong())
                        }

                        var lockEvtConsumeRangesPriority = nocPayloadTracker.getLockEvtConsumeRanges(door, true)
                        var lockEvtConsumeRangesNonPriority = nocPayloadTracker.getLockEvtConsumeRanges(door, false)

                        val pEvtControlPriority: LockPacket = LockEvtControl().let { evtControl ->
                            evtControl.sendOneBatch = true
                            evtControl.priority = true
                            // consume up to the most recent known range
                            if (lockEvtConsumeRangesPriority.isNotEmpty()) evtControl.consume = lockEvtConsumeRangesPriority.last()
                            if (logger.isDebugEnabled) logger.debug("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}: adding NOC containing ${evtControl}")
                            LockPacket().apply { content = evtControl }
                        }
                        val pEvtControlNonPriority: LockPacket = LockEvtControl().let { evtControl ->
                            evtControl.sendOneBatch = true
                            evtControl.priority = false
                            if (lockEvtConsumeRangesNonPriority.isNotEmpty()) evtControl.consume = lockEvtConsumeRangesNonPriority.last()
                            if (logger.isDebugEnabled) logger.debug("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}: adding NOC containing ${evtControl}")
                            LockPacket().apply { content = evtControl }
                        }

                        // CASE 1c: already paired: send LockDbChange_Cred packet
                        run {
                            val lockCreds = mutableListOf<LockCred>()
                            val credsWithAccessToDoor = door.credWithAccessToDoor()
                            // One instant for the whole door, so every cred is converted against
                            // the same time.
                            val quadDateTime = DateTime()
                            logger.info("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}: total creds with access to door: ${credsWithAccessToDoor.size}")
                            credsWithAccessToDoor.forEach { nonMobileCred ->
                                if (logger.isDebugEnabled) logger.debug("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}:  ${CredRef(nonMobileCred)}")
                                // Only skip and unconvertable errors are caught per cred. Any
                                // other exception leaves this loop, and the door's remaining
                                // packets are dropped.
                                try {
                                    val nonMobileLockCred: LockCred = buildLockCred(nonMobileCred, door, quadDateTime, schedUnidToOid, mobileDeviceCtx, session)
                                    // BLE Z9 Lock creds are left out of this packet. The thrown
                                    // exception is caught just below, so only this cred is
                                    // skipped.
                                    if (nonMobileLockCred.technology == LockCredTechnology.BLE_Z9_LOCK) {
                                        throw SkipDomainObjectException("Excluding BLE Z9 Lock credential in DbChange_Cred NOC download: ${CredRef(nonMobileCred)}")
                                    }
                                    logger.info("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}:  (non-mobile) ${CredRef(nonMobileCred)}: converted to: $nonMobileLockCred")
                                    lockCreds.add(nonMobileLockCred)
                                } catch (e: SkipDomainObjectException) {
                                    if (logger.isDebugEnabled) logger.debug("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}:  ${CredRef(nonMobileCred)}: $e")
                                } catch (e: UnconvertableDomainObjectException) {
                                    logger.info("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}:  ${CredRef(nonMobileCred)}: $e")
                                }
                            }
                            logger.info("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}: (non-mobile) lockCreds: ${lockCreds.size}")
                            // For example, 40 creds give pages of 16, 16 and 8, and only the first
                            // 16 are sent.
                            val lockCredPages = lockCreds.chunked(16) // pages of up to 16 creds; only the first page is sent
                            val firstLockCredPage = lockCredPages.firstOrNull() ?: emptyList()
                            val pDbChangeCred: LockPacket = LockDbChange_Cred().let { dbChange ->
                                dbChange.deleteAllCred = true
                                dbChange.upsertOrDeleteCred = firstLockCredPage.toTypedArray()
                                // chunked(16) keeps a page at 16 or fewer, so the size fits a
                                // UByte.
                                dbChange.numUpsertOrDeleteCred = firstLockCredPage.size.toUByte()
                                LockPacket().apply { content = dbChange }
                            }.apply {
                                contentHashes[this] = this.contentHash(lockId, doorEncryptionKeyRef)
                                (this.content as LockDbChange_Cred).requestId = abs(ThreadLocalRandom.current().nextLong())
                            }

                            // The result keeps this order for each door: config, holidays,
                            // schedules, schedule policies, priority and non-priority event
                            // controls, then creds.
                            var contentLockPackets = mutableListOf<LockPacket>(
                                pDbChangeConfig, pDbChangeHol, pDbChangeSched, pDbChangeSchedPolicy, pEvtControlPriority, pEvtControlNonPriority
                            )
                            contentLockPackets.add(pDbChangeCred)

                            val bundleExpires = LockDateTime_ToSecond() // really "never expires"
                            // Each packet gets its own bundle with a header, so every NOC carries
                            // one content packet and is filtered by the tracker on its own.
                            contentLockPackets.forEach { contentLockPacket ->
                                val bundleLockPackets = listOf(
                                    LockPacket().apply {
                                        content = LockBundleHeader(
                                            LockIdentificationType.AUTHORITATIVE_SOURCE,
                                            LockIdentificationType.MOBILE,
                                            LockIdentificationType.LOCK,
                                            0uL,
                                            mobileId,
                                            lockId,
                                            bundleExpires,
                                            false,
                                            1u
                                        )
                                    },
                                    contentLockPacket
                                )

                                val opaqueContent = bundleLockPackets.toOpaqueContentBase64(door, session)
                                // Each NOC gets a fresh id, even when the tracker later leaves it
                                // out of the response.
                                val opaqueNocId = nextNocId()
                                val opaqueNoc = NOCPayload(
                                    contentLockPacket.toNOCPayloadClassification(),
                                    lockId,
                                    opaqueNocId,
                                    true,
                                    opaqueContent
                                )

                                // content type 4 is not tracked
                                if (contentLockPacket.content.contentType != 4) {
                                    // skip content already downloaded by this mobile device
                                    val contentHash = contentHashes.get(contentLockPacket)!!
                                    // Every packet whose type isn't 4 needs an entry in
                                    // contentHashes. Without one, the !! throws and the generic
                                    // catch below skips the rest of this door.
                                    if (nocPayloadTracker.wasAlreadyDownloadedByMobileDevice(contentHash, mobileId)) {
                                        logger.info("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}: id=${opaqueNocId.toULong()} classification=${opaqueNoc.classification}: contentHash=${contentHash} already downloaded: excluding")
                                    } else {
                                        logger.info("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}: id=${opaqueNocId.toULong()} classification=${opaqueNoc.classification}: contentHash=${contentHash} not already downloaded: including")
                                        resultNOCs.add(opaqueNoc)
                                        // The download is recorded while the response is still
                                        // being built, before the device has received it.
                                        nocPayloadTracker.downloadedByMobileDevice(mobileDevice, opaqueNoc, bundleLockPackets, contentHash, door, session)
                                    }
                                } else {
                                    // untracked content is always included
                                    resultNOCs.add(opaqueNoc)
                                    logger.info("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}: id=${opaqueNocId.toULong()} classification=${opaqueNoc.classification}: including")
                                }
                            }
                        }
                    }
                } catch (e: SkipDomainObjectException) {
                    logger.info("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}: $e")
                } catch (e: UnconvertableDomainObjectException) {
                    logger.warn("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}: $e")
                } catch (e: Exception) {
                    logger.warn("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}: $e", e)
                }
            }

            val resultObject = NOCDownloadResponse(resultDeleteOnMobileDevice, resultNOCs)
            jweJson(resultObject, ctx, mobileDeviceCtx, "nocDownload")

            // The commit comes only after the response has been written, so any earlier exception
            // skips it.
            DbFacade.flushAndCommitIfTransactionActive(session)
        } catch (e: HttpStatusCodeException) {
            logger.warn("${logPrefix}nocDownload: $e")
            throw e
        } catch (e: Exception) {
            logger.error("${logPrefix}nocDownload: $e", e)
            throw e
        } finally {
            // always close the Hibernate session, even on error
            dbFacade.closeSession(session)
        }
    }

}
