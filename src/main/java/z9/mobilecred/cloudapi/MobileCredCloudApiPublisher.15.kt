package z9.mobilecred.cloudapi

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.javalin.http.Context
import org.hibernate.Session
import z9.config.MobileCredCloudApiPublisherConfig
import z9.db.DbChange
import z9.db.DbChangeOp
import z9.db.DbFacade
import z9.db.SessionHolder
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.DataDelta
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.access.AccessTransaction
import z9.drivers.diagnostics.HealthCheckHandler
import z9.drivers.z9lockio.Domain2Z9Lock
import z9.drivers.z9lockio.protocol.UByteArrayBase64Module
import z9.mobilecred.cloudapi.crypto.JWECrypto
import z9.mobilecred.cloudapi.data.LockInfo
import z9.mobilecred.cloudapi.data.LockUnpairRequest
import z9.obfuscation.Obfuscate
import z9.om.credholder.CredHolder
import z9.om.dev.DevPlatform
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.presentation.SoftwareVersion
import z9.tools.Z9HealthCheck
import z9.webserver.BadRequestException
import z9.webserver.ForbiddenException
import z9.webserver.HttpStatusCodeException
import z9.webserver.NotFoundException
import z9.xml.AccountRef
import z9.xml.ControllerRef
import z9.xml.CredRef
import z9.xml.DoorRef

@Obfuscate
class MobileCredCloudApiPublisher : DriverBase() {

    private val domain2Z9Lock = Domain2Z9Lock()

    // Used to parse incoming JSON as well as write outgoing JSON
    private val mapper = jacksonObjectMapper().
            registerModule(UByteArrayBase64Module)

    private val jweCrypto = JWECrypto()

    private var executor: RoundRobinScheduledExecutorService? = null

    private lateinit var healthCheckHandler: HealthCheckHandler

    /**
     * Unpairs a door on behalf of an administrator mobile device and replies with the door's lock info.
     */
    private fun lockUnpair(ctx: Context) {
        // Stays empty until the mobile device context loads, so failures while loading it or
        // reading form params are logged without a prefix.
        var logPrefix = ""
        val mobileIdStr = ctx.formParam("mobileId") ?:
        throw BadRequestException("Missing form parameter: mobileId")
        val jweContent = ctx.formParam("jweContent") ?:
        throw BadRequestException("Missing form parameter: jweContent")
        if (logger.isDebugEnabled)
            logger.debug("post: ${ctx.path()}")
        val session = dbFacade.openSession()
        try {
            val mobileDeviceCtx = loadMobileDeviceContext(mobileIdStr, session, "lockUnpair")
            logPrefix = mobileDeviceCtx.logPrefix
            val lockUnpairRequest: LockUnpairRequest =
                decryptAndParseJson(mobileDeviceCtx, jweContent, "lockUnpair", LockUnpairRequest::class.java)
            logger.info("${mobileDeviceCtx.logPrefix}lockUnpair: lockUnpairRequest")
            // The admin check runs only after the JWE has been verified and parsed, so an unsigned
            // or malformed request fails before any cred lookup.
            requireAdministrator(mobileDeviceCtx, session)

            val linkedAccounts = linkedAccounts(mobileDeviceCtx.mobileDevice, session)
            if (linkedAccounts.isEmpty()) {
                throw ForbiddenException("No linked accounts")
            }
            // Multiple linked accounts are only logged. The request still goes ahead against all
            // of them.
            if (linkedAccounts.size > 1) {
                logger.warn("${mobileDeviceCtx.logPrefix}lockUnpair: Multiple linked accounts")
                for (account in linkedAccounts) {
                    logger.warn("${mobileDeviceCtx.logPrefix}lockUnpair: ${AccountRef(account)}")
                }
            }
            val linkedAccountUnids = linkedAccounts.map { it.unid }
            DbFacade.beginTransactionIfNotActive(session)

            val door = session.get(Door::class.java, lockUnpairRequest.unid) as? Door ?:
                throw NotFoundException("Door not found with unid=${lockUnpairRequest.unid}")

            // NEVER give away info on what account a door is on. Simply say the door isn't there.
            val account = door.account
            // A door with no account is rejected the same way as a door on another account. With
            // several linked accounts, the door may be on any of them.
            if (account == null || !(account.unid in linkedAccountUnids)) {
                throw NotFoundException(
                    "Door not found with unid=${lockUnpairRequest.unid} for account unids=$linkedAccountUnids")
            }

            // A door with no encryption key ref counts as already unpaired. The call still
            // succeeds and replies with the same lock info, so repeating an unpair is harmless.
            if (door.doorConfig.encryptionKeyRef == null) {
                logger.info("${mobileDeviceCtx.logPrefix}lockUnpair: ${DoorRef(door)} already unpaired - nothing to do")
            } else {
                logger.info("${mobileDeviceCtx.logPrefix}lockUnpair: unpairing ${DoorRef(door)}")
                doorForgetInternal(SessionHolder(dbFacade, session), door, mobileDeviceCtx.mobileDevice)
            }

            val resultObject = LockInfo(
                door.unid,
                door.name,
                door.externalId,
                domain2Z9Lock.devModToModelOrdinal(door.devMod).toInt(),
                false,
                door.timeZone,
                door.ignoreDaylightSavings)
            jweJson(resultObject, ctx, mobileDeviceCtx, "lockUnpair")

            DbFacade.flushAndCommitIfTransactionActive(session)
        } catch (e: HttpStatusCodeException) {
            logger.warn("$logPrefix" + "lockUnpair: $e")
            throw e
        } catch (e: Exception) {
            logger.error("$logPrefix" + "lockUnpair: $e", e)
            throw e
        } finally {
            dbFacade.closeSession(session)
        }
    }

    private fun requireAdministrator(mobileDeviceCtx: MobileDeviceContext, session: Session) {
        val mobileDevice = mobileDeviceCtx.mobileDevice
        val creds = linkedCreds(mobileDevice, session)
        logger.info("${mobileDeviceCtx.logPrefix}requireAdministrator: creds: ${creds.size}")
        var administrator = false
        for (cred in creds) {
            // A null administrator modifier counts as false. One administrator cred is enough, and
            // a device with no linked creds is rejected.
            val administratorThisCred = AccessTransaction.getDoorAccessModifiers(cred).administrator ?: false
            logger.info("${mobileDeviceCtx.logPrefix}requireAdministrator: ${CredRef(cred)} administrator=$administratorThisCred")
            if (administratorThisCred)
                administrator = true
        }
        logger.info("${mobileDeviceCtx.logPrefix}requireAdministrator: administrator=$administrator")
        if (!administrator)
            throw ForbiddenException("Administrator required")
    }

    /**
     * Decrypt the JWE and parse the JSON in jweContent into an instance of clazz
     */
    internal fun <T> decryptAndParseJson(mobileDeviceCtx: MobileDeviceContext, jweContent: String, functionForLogging: String, clazz: Class<T>): T {
        val ourPrivateKey = mobileDeviceCtx.ourPrivateKey
        val mobileDevicePublicKey = mobileDeviceCtx.mobileDevicePublicKey

        // Verify and decrypt the JWE sent by the app
        val jweContentDecrypted = jweCrypto.verifySignatureAndDecrypt(ourPrivateKey,
                mobileDevicePublicKey, jweContent)

        // The decrypted request body is logged only when trace is enabled.
        if (logger.isTraceEnabled) {
            logger.debug("${mobileDeviceCtx.logPrefix}$functionForLogging" + ": jweContentDecrypted: " + jweContentDecrypted)
        }

        // On a parse failure the decrypted JSON is logged with the function name and the exception
        // is rethrown unchanged.
        try {
            return mapper.readValue(jweContentDecrypted, clazz)
        } catch (e: Exception) {
            logger.warn("${mobileDeviceCtx.logPrefix}$functionForLogging" + ": offending JSON: $jweContentDecrypted: $e")
            throw e
        } catch (t: Throwable) {
            logger.error("${mobileDeviceCtx.logPrefix}$functionForLogging" + ": offending JSON: $jweContentDecrypted: $t")
            throw t
        }
    }

    /**
     * Set the controller context's result object.
     */
    internal fun jweJson(resultObject: Any, ctx: Context, mobileDeviceCtx: MobileDeviceContext, functionForLogging: String) {
        val mobileDevice = mobileDeviceCtx.mobileDevice
        val mobileId = mobileDeviceCtx.mobileId
        val ourPrivateKey = mobileDeviceCtx.ourPrivateKey
        val mobileDevicePublicKey = mobileDeviceCtx.mobileDevicePublicKey
        val jsonPayload = mapper.writeValueAsString(resultObject)
        if (logger.isDebugEnabled) {
            logger.debug("${mobileDeviceCtx.logPrefix}$functionForLogging" + ": mobileId=" + mobileId.toString() + ": jsonPayload: " + jsonPayload)
        }
        // The device's key identifier goes into signAndEncrypt together with both keys. The reply
        // body is only the JWE string wrapped in JweContentContainer.
        val keyIdentifier: String = mobileDevice.publicKey.keyIdentifier
        var jweContent = jweCrypto.signAndEncrypt(ourPrivateKey, mobileDevicePublicKey,
                keyIdentifier, jsonPayload)
        val result = JweContentContainer(
                jweContent)
        ctx.json(result)
    }

    override fun healthCheck() {
        super.healthCheck()

        // Requires the executor to be set before health checks run, otherwise this throws.
        val executor = this.executor!!
        healthCheck(executor)

        // Probe our own health-check endpoint unless health-check requests are already being handled.
        if (!healthCheckHandler.handlingGetHealthCheck()) {
            val driverConfig = daemonGlobals.daemonConfig.mobileCredCloudApiPublisherConfig ?: MobileCredCloudApiPublisherConfig()
            val webServerConfig = driverConfig.webServerConfig
            val listenPort =
                if (webServerConfig.listenPort != 0)
                    webServerConfig.listenPort
                else
                    7000
            val url = if (webServerConfig.isUseHttps) "https://localhost:$listenPort/mca/health-check" else "http://localhost:$listenPort/mca/health-check"
            Z9HealthCheck.healthCheck(url)
        }
    }

    inner class DbChangesRunnable(private val changes: List<DbChange>) : Runnable {

        /**
         * Exceptions are logged here rather than escaping run, so a bad batch does not propagate
         * out of the executor task.
         */
        override fun run() {
            try {
                runSafe()
            } catch (e: Exception) {
                logger.error(e, e)
            }
        }

        private fun runSafe() {
            // One session covers the whole batch of changes, and it commits once after all changes
            // are handled.
            val session = dbFacade.openSession()
            try {
                for (change in changes) {
                    if (change.op == DbChangeOp.INSERT && change.clazz == Controller::class.java) {
                        if (logger.isDebugEnabled) {
                            logger.debug("onDbChanges_CorrectThread: examining ${change.op} change for class: ${change.clazz}")
                        }
                        // The controller may already be gone by the time the change is handled. A
                        // null result is skipped.
                        val dev = session.get(Controller::class.java, change.unid) as Controller?
                        if (null != dev) {
                            logger.info("onDbChanges_CorrectThread: examining ${change.op} change for ${ControllerRef(dev)}")
                            // Only controllers managed by this driver get their state set. Others
                            // are logged and left alone.
                            if (managedByThisDriver(dev, SessionHolder(dbFacade, session))) {
                                // A newly inserted controller managed by this driver is reported online and encrypted
                                dbFacade.changeDevAspectState("", session, dev,
                                        CommStateDelta(CommState.ONLINE),
                                        CommEncryptionStateDelta(CommEncryptionState.ENCRYPTED),
                                        DataDelta(DevAspect.SOFTWARE_VERSION, SoftwareVersion.VERSION))
                            }
                        }
                    } else if (change.op == DbChangeOp.UPDATE && change.clazz == Door::class.java ||
                            change.op == DbChangeOp.INSERT && change.clazz == Door::class.java) {
                        if (logger.isDebugEnabled) {
                            logger.debug("onDbChanges_CorrectThread: examining ${change.op} change for class: ${change.clazz}")
                        }
                        val dev = session.get(Door::class.java, change.unid) as Door?
                        if (null != dev) {
                            // Both insert and update of a door refresh its device state, but only
                            // for doors managed by this driver.
                            if (managedByThisDriver(dev, SessionHolder(dbFacade, session))) {
                                logger.info("onDbChanges_CorrectThread: examining ${change.op} change for ${DoorRef(dev)}")
                                updateDoorDevState(dev, session)
                            }
                        }
                    } else if (change.op == DbChangeOp.DELETE && change.clazz == Door::class.java) {
                        if (logger.isDebugEnabled) {
                            logger.debug("onDbChanges_CorrectThread: examining ${change.op} change for class: ${change.clazz}")
                        }
                    }
                }

                DbFacade.flushAndCommitIfTransactionActive(session)
            } finally {
                dbFacade.closeSession(session)
            }
        }
    }

    companion object {
        val PLATFORM = DevPlatform.Z9_LOCK

        @Suppress("ConstantConditionIf", "PropertyName")
        var SUPPORT_Z9IO_DIRECT = false

        // Prefers lock admins, then holders with a Z9 lock cred; ties go to the lowest cred holder unid.
        internal fun selectPairEvtCredHolderCandidate(candidates: List<PairEvtCredHolderCandidate>): PairEvtCredHolderCandidate? {
            var best: PairEvtCredHolderCandidate? = null
            var bestRank = -1
            for (candidate in candidates) {
                val rank =
                    if (candidate.isLockAdmin)
                        2
                    else
                        if (candidate.z9LockCred != null)
                            1
                        else
                            0
                val currentBest = best
                // A cred holder without a unid counts as Integer.MAX_VALUE, so it loses every tie
                // against one that has a unid. An empty candidate list returns null.
                val candidateUnid = candidate.credHolder.unid ?: Integer.MAX_VALUE
                val currentBestUnid = currentBest?.credHolder?.unid ?: Integer.MAX_VALUE
                // A candidate replaces the current best on a higher rank, or on an equal rank with
                // a lower unid. The null check takes the first candidate even at rank 0. For
                // example, admin unid 9, admin unid 4 and cred-only unid 1 select admin unid 4.
                if (currentBest == null || rank > bestRank || (rank == bestRank && candidateUnid < currentBestUnid)) {
                    best = candidate
                    bestRank = rank
                }
            }
            return best
        }

        class PairEvtCredHolderCandidate(val credHolder: CredHolder, val z9LockCred: z9.om.cred.Cred?, val isLockAdmin: Boolean)
    }
}
