/*
 * Serves the mobile credential REST API under /mca on one Javalin server and acts as the driver
 * for lock doors. runLicensed must finish first: it fills the lateinit stores, keys and managers,
 * starts the server and then the executor. Each device call opens a Hibernate session and builds a
 * MobileDeviceContext. It then decrypts any JWE body with decryptAndParseJson, does its work,
 * answers through jweJson and commits before closing the session. Lock data travels as NOC
 * payloads: nocDownload bundles packets, encrypts them per lock and records them in
 * nocPayloadTracker, while nocUpload turns what devices bring back into events, pairing and door
 * state.
 */
package z9.mobilecred.cloudapi

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.javalin.Javalin
import io.javalin.apibuilder.ApiBuilder.get
import io.javalin.apibuilder.ApiBuilder.path
import io.javalin.apibuilder.ApiBuilder.post
import io.javalin.http.Context
import io.javalin.http.ExceptionHandler
import io.javalin.http.HttpStatus
import java.io.File
import java.math.BigDecimal
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.apache.commons.codec.binary.Base64
import org.apache.logging.log4j.Logger
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.util.ssl.SslContextFactory
import org.hibernate.Session
import org.hibernate.criterion.Criterion
import org.hibernate.criterion.DetachedCriteria
import org.hibernate.criterion.Order
import org.hibernate.criterion.Restrictions
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import z9.config.IdentityConfig
import z9.config.MobileCredCloudApiPublisherConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbChange
import z9.db.DbChangeOp
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.SessionHolder
import z9.db.devstatedelta.BatteryStateDelta
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommOfflineReasonDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.CookedValueDelta
import z9.db.devstatedelta.DataDelta
import z9.db.devstatedelta.PairingStateDelta
import z9.db.importexport.demodata.DevCreationTemplateData
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.access.AccessDeniedReason
import z9.drivers.access.AccessTransaction
import z9.drivers.access.DerivedDoorAccessRestrictions
import z9.drivers.access.DoorAccessTransaction
import z9.drivers.access.dataformat.smart.KeystoreKeyLookup
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.drivers.diagnostics.HealthCheckHandler
import z9.drivers.redis.LocalSerializingCacheImpl
import z9.drivers.z9lockio.Domain2Z9Lock
import z9.drivers.z9lockio.crypto.Z9LockCrypto
import z9.drivers.z9lockio.protocol.LockBundleHeader
import z9.drivers.z9lockio.protocol.LockCred
import z9.drivers.z9lockio.protocol.LockCredAuthorization
import z9.drivers.z9lockio.protocol.LockCredTechnology
import z9.drivers.z9lockio.protocol.LockDateTime_ToSecond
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
import z9.drivers.z9lockio.protocol.LockEvtContent_SchedOid
import z9.drivers.z9lockio.protocol.LockEvtContent_SoftwareVersion
import z9.drivers.z9lockio.protocol.LockEvtContent_UnknownCred
import z9.drivers.z9lockio.protocol.LockEvtControl
import z9.drivers.z9lockio.protocol.LockIdentificationType
import z9.drivers.z9lockio.protocol.LockPacket
import z9.drivers.z9lockio.protocol.LockPublicKeyExchange
import z9.drivers.z9lockio.protocol.LockVersionNumber
import z9.drivers.z9lockio.protocol.UByteArrayBase64Module
import z9.license.LicenseFacade
import z9.messaging.CredHolderMessage
import z9.messaging.CredHolderMessagingException
import z9.messaging.CredHolderMessagingMgr
import z9.messaging.CredHolderMessagingResult
import z9.messaging.MobileDeviceMessageRecipient
import z9.meta.ObjectModel
import z9.mobilecred.cloudapi.crypto.ENCRYPTION_KEY_SIZE
import z9.mobilecred.cloudapi.crypto.JWECrypto
import z9.mobilecred.cloudapi.data.GroupedCredential
import z9.mobilecred.cloudapi.data.GroupedCredentialElement
import z9.mobilecred.cloudapi.data.LockCreateRequest
import z9.mobilecred.cloudapi.data.LockInfo
import z9.mobilecred.cloudapi.data.LockInfoListResult
import z9.mobilecred.cloudapi.data.LockUnpairRequest
import z9.mobilecred.cloudapi.data.MobileCredsResult
import z9.mobilecred.cloudapi.data.MobileDeviceInfoResult
import z9.mobilecred.cloudapi.data.NOCDownloadRequest
import z9.mobilecred.cloudapi.data.NOCDownloadResponse
import z9.mobilecred.cloudapi.data.NOCPayload
import z9.mobilecred.cloudapi.data.NOCPayloadClassification
import z9.mobilecred.cloudapi.data.NOCUploadAvailableRequest
import z9.mobilecred.cloudapi.data.NOCUploadAvailableResponse
import z9.mobilecred.cloudapi.data.NOCUploadRequest
import z9.mobilecred.cloudapi.data.NOCUploadResponse
import z9.mobilecred.cloudapi.data.RegisterMobileDeviceResult
import z9.mobilecred.cloudapi.data.SetPushTokenRequest
import z9.mobilecred.cloudapi.data.SetPushTokenResponse
import z9.mobilecred.cloudapi.data.SoftwareUpdateInfo
import z9.mobilecred.cloudapi.data.SoftwareUpdateInfoListResult
import z9.obfuscation.Obfuscate
import z9.om.Account
import z9.om.AccountLicense
import z9.om.ObjPropertyAuto
import z9.om.api.DevCreationTemplateType
import z9.om.cred.CardPinTemplate
import z9.om.cred.Cred
import z9.om.cred.CredPresentation
import z9.om.cred.CredTechnology
import z9.om.cred.CredTemplate
import z9.om.cred.PrivTypes
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.encryptionkeys.EncryptionKey
import z9.om.cred.encryptionkeys.EncryptionKeyRef
import z9.om.cred.priv.DoorAccessPriv
import z9.om.credholder.CredHolder
import z9.om.credholder.CredHolderPhone
import z9.om.credholder.CredHolderPrivBinding
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.state.PairingState
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCode
import z9.om.evt.EvtCodeAndSubCode
import z9.om.evt.EvtCredRef
import z9.om.evt.EvtDevRef
import z9.om.evt.EvtModifier
import z9.om.evt.EvtNodeRef
import z9.om.mobile.MobileDevice
import z9.om.mobile.MobileOS
import z9.om.sched.HolCal
import z9.om.sched.HolType
import z9.om.sched.Sched
import z9.om.softwareupdate.SoftwareUpdate
import z9.platform.DevPlatformMgr
import z9.presentation.SoftwareVersion
import z9.protocol_kotlin.BasicDeserializer
import z9.protocol_kotlin.BasicSerializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.tools.Z9HealthCheck
import z9.util.Bytes
import z9.util.KeystoreUtil
import z9.util.Logging
import z9.util.NullSafe
import z9.util.UnobfuscatedLoggerFactory
import z9.webapp.auth.OTPMgr
import z9.webapp.auth.OTPRecord
import z9.webapp.auth.OTPRecordsBackingStoreImpl_DistributedCache
import z9.webapp.auth.OTPRecordsBackingStoreImpl_Local
import z9.webserver.BadRequestException
import z9.webserver.ForbiddenException
import z9.webserver.HttpStatusCodeException
import z9.webserver.NotFoundException
import z9.webserver.ServiceUnavailableException
import z9.webserver.rebranding.RebrandingPackage
import z9.xml.AccountRef
import z9.xml.ControllerRef
import z9.xml.CredHolderRef
import z9.xml.CredRef
import z9.xml.DoorRef
import z9.xml.EncryptionKeyRefRef
import z9.xml.SoftwareUpdateRef

/**
 * Declared at top level so the four exception handler classes at the end of the file, which sit
 * outside the publisher class, log through the same logger as the class itself.
 */
internal val logger: Logger = UnobfuscatedLoggerFactory.getLogger(MobileCredCloudApiPublisher::class.java,
        "z9.mobilecred.cloudapi", "MobileCredCloudApiPublisher")

private const val CHECK_DUPLICATE_EVTS = true
private const val SEND_GROUPED_CREDENTIAL_ELEMENT_TO_LOCK_WITH_NO_ACCESS = false
private const val ACCEPT_LOCK_EVT_BATCH_FROM_MOBILE_ORIGIN = true
/**
 * 86,400,000 ms, one day. updateDoorDevState reports a paired door ONLINE only if its last event
 * batch arrived less than this long ago, so a batch 23 hours old still counts and one 25 hours old
 * does not.
 */
private const val REPORT_LOCK_ONLINE_IF_SEEN_RECENTLY_MS = 1 * 24 * 60 * 60 * 1000L
private const val LOG_OTP = true

private const val REQUIRE_CRED_TECHNOLOGY_BLE_Z9_LOCK = true

/**
 * Delay before each rerun of PeriodicDevStateRunnable. The next run is scheduled at the end of the
 * previous one, so runs are spaced this many minutes after each run finishes rather than on a
 * fixed clock.
 */
private const val PERIODIC_DEV_STATE_INTERVAL_MINUTES = 15L

/**
 * A null phone number gives no prefix; otherwise the number is wrapped in brackets, as in
 * [MobileDevice 123], and registerMobileDevice puts this in front of its log lines.
 */
internal fun logPrefix(phoneNumber: String?): String = if (phoneNumber == null) "" else "[MobileDevice $phoneNumber]"

/**
 * Uses the standard base-64 alphabet with padding and no line breaks. It encodes the shared secret
 * and the opaque and transparent NOC content, which the commons-codec Base64 class decodes again
 * on upload.
 */
internal fun ByteArray.toBase64(): String = String(java.util.Base64.getEncoder().encode(this))

/**
 * Joins the three version parts with dots, so major 2, minor 10, revision 3 gives 2.10.3. This
 * string becomes both the event data and the SOFTWARE_VERSION aspect in onLockEvtBatch_SingleEvt.
 */
internal fun toVersionStr(v: LockVersionNumber): String = "${v.major}.${v.minor}.${v.revision}"

/**
 * Mobile Credential Cloud API Publisher for Z9 Lock.
 * Responds to REST API calls with the response in a JWE (signed and encrypted JSON).
 * Driver that serves the mobile credential API under /mca. It uses either HTTP or HTTPS, never
 * both, and runs background work on its own executor.
 */
@Obfuscate
class MobileCredCloudApiPublisher : DriverBase() {

    /**
     * Set in runLicensed. Besides naming the keystore that holds the server key, it is passed to
     * z9LockCrypto.getLockSecretKey whenever opaque lock content is encrypted or decrypted.
     */
    private lateinit var identityConfig: IdentityConfig
    /**
     * Gives access to the server's EC private key under the alias mykey. loadOurPrivateKey asks it
     * again on every device request rather than keeping the key in a field.
     */
    private lateinit var keystoreKeyLookup: KeystoreKeyLookup

    //These must be filled during startup
    private lateinit var publicKey: ECPublicKey

    /**
     * Null until runLicensed builds the server. stop uses a safe call, so stopping a driver that
     * never got that far does nothing here.
     */
    private var javalin: Javalin? = null
    /**
     * One converter shared by every request and background thread. It turns creds, schedules,
     * holidays and config into lock protocol objects, and lock event codes back into domain event
     * codes.
     */
    private val domain2Z9Lock: Domain2Z9Lock = Domain2Z9Lock()
    // Used to parse incoming JSON as well as write outgoing JSON
    private val mapper = jacksonObjectMapper().
            registerModule(UByteArrayBase64Module)
    /**
     * Signs and encrypts every JSON reply, checks and decrypts every JWE request body, and
     * converts the EC public keys exchanged in registerMobileDevice to and from base 64.
     */
    internal val jweCrypto: JWECrypto = JWECrypto()
    private lateinit var pkocEnrollmentHandler: PkocEnrollmentHandler
    private lateinit var aliroEnrollmentHandler: AliroEnrollmentHandler
    /**
     * May be null. toOpaqueContentBase64 and fromOpaqueContentBase64 then pass content through
     * without encryption.
     */
    private val z9LockCrypto: Z9LockCrypto? = Z9LockCrypto.INSTANCE()
    /**
     * Remembers, per mobile device, the content hashes of NOCs already handed out and the uploads
     * received, and supplies event consume ranges per door. It is built on the shared cache, not
     * on the database session.
     */
    private lateinit var nocPayloadTracker: NOCPayloadTracker
    /**
     * Generates the one-time codes in preRegisterMobileDevice and checks them in
     * registerMobileDevice; both calls receive the mobileId string exactly as posted.
     */
    private lateinit var otpMgr: OTPMgr
    /**
     * Sends the OTP message in sendOtp. It is built from the daemon config and the rebranding
     * package manager near the end of runLicensed.
     */
    private lateinit var credHolderMessagingMgr: CredHolderMessagingMgr

    /**
     * Runs DbChangesRunnable, PeriodicDevStateRunnable and the per-controller state runnables. It
     * is null before runLicensed creates it, and then onDbChanges drops its work and getThreads
     * returns null.
     */
    private var executor: RoundRobinScheduledExecutorService? = null

    /**
     * Holds per-door runtime state in the shared cache. Only lastEvtBatch is used here:
     * onLockEvtBatch sets it, pairing and unpairing clear it, and updateDoorDevState reads it.
     */
    private lateinit var doorStatesBackingStore: DoorStatesBackingStore
    /**
     * Hands out claims on placeholder controllers. PeriodicDevStateRunnable submits work only for
     * controllers it could claim, and DevStateRunnable_SingleController renews the claim before
     * working and releases it afterwards.
     */
    private lateinit var driverManagedStateDistributor: DriverManagedStateDistributor

    /**
     * Answers GET /mca/health-check and tells healthCheck whether such a request is in progress,
     * so that the self-probe is skipped while one is.
     */
    private lateinit var healthCheckHandler: HealthCheckHandler

    /**
     * Last NOC id handed out. It is read and written only inside nextNocId while
     * mostRecentNocIdGuard is held, because handler threads ask for ids concurrently.
     */
    private var mostRecentNocId: ULong = 0u
    private val mostRecentNocIdGuard: Object = Object()

    /**
     * When true, toOpaqueContentBase64 decrypts every ciphertext again and compares it with the
     * plaintext. A mismatch becomes SkipDomainObjectException, so that door is left out instead of
     * being sent content that does not round-trip.
     */
    private var VERIFY_Z9_LOCK_ENCRYPTION_BY_DECRYPTING = true

    // Upper bound on the serialized protocol payload length
    private val MAX_PROTOCOL_SERIALIZED_LEN: Int

    /**
     * Sizes the scratch buffers in contentHash, toOpaqueContentBase64 and
     * toTransparentContentBase64, so the header and packet of any single NOC must serialize into
     * 1247 bytes.
     */
    init {
        MAX_PROTOCOL_SERIALIZED_LEN = 1247
    }

    // Accessors used by the handlers
    internal val dbFacadeRef: DbFacade get() = dbFacade
    /**
     * These read daemonGlobals, which runLicensed assigns, so they only work once startup has
     * reached that point.
     */
    internal val evtDevRefForHandlers: EvtDevRef get() = daemonGlobals.evtDevRef
    internal val evtNodeRefForHandlers: EvtNodeRef get() = daemonGlobals.evtNodeRef

    /**
     * Both checks run before any setup, and runLicensed is reached only if neither throws.
     */
    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        LicenseFacade.verifyDevPlatformForDriver(PLATFORM)
        DevPlatformMgr.verifyDevPlatformsContains(PLATFORM)
        runLicensed(daemonGlobals, threadGroup)
    }

    /** The start after the licence and platform checks of [run]. */
    internal fun runLicensed(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {

        logger.warn("LOG_OTP=true: This should not be enabled in production")

        // Assigned first because everything below, the accessors above and every request handler
        // reach the database and the daemon through these two fields.
        this.daemonGlobals = daemonGlobals
        this.dbFacade = DbFacade(logger, daemonGlobals)

        this.healthCheckHandler = daemonGlobals.healthCheckHandler

        // When the coordinator offers no distributed cache, a local one stands in. Every store
        // built below (NOC tracker, door states, OTP records, PKOC and Aliro challenges) is built
        // on this same object.
        val distributedCache =
            daemonGlobals.driverCoordinator.distributedCache
                ?: LocalSerializingCacheImpl()

        this.nocPayloadTracker =
            NOCPayloadTracker(
                backingStore = NOCPayloadTrackerBackingStoreImpl_DistributedCache(distributedCache),
            )

        this.doorStatesBackingStore = DoorStatesBackingStoreImpl_DistributedCache(distributedCache)

        this.driverManagedStateDistributor =
            daemonGlobals.driverCoordinator.getDriverManagedStateDistributor(
                devPlatform = PLATFORM,
                driverName = this.javaClass.name,
            )

        // The choice checks the coordinator's cache directly rather than distributedCache, which
        // is never null after the fallback above. With no real distributed cache, the OTP records
        // therefore stay local to this process.
        this.otpMgr =
            OTPMgr(
                otpRecordsBackingStore =
                    if (daemonGlobals.driverCoordinator.distributedCache == null) {
                        OTPRecordsBackingStoreImpl_Local()
                    } else {
                        OTPRecordsBackingStoreImpl_DistributedCache(distributedCache)
                    },
                usePushToken = true,
            )

        // Both enrollment handlers get this publisher and a challenge store on the shared cache,
        // and their routes below call straight into them.
        this.pkocEnrollmentHandler =
            PkocEnrollmentHandler(
                publisher = this,
                challengeStore = PkocChallengeStoreImpl_DistributedCache(distributedCache),
            )
        this.aliroEnrollmentHandler =
            AliroEnrollmentHandler(
                publisher = this,
                challengeStore = AliroChallengeStoreImpl_DistributedCache(distributedCache),
            )

        this.identityConfig = daemonGlobals.daemonConfig.identityConfig ?: IdentityConfig()

        // Get publicKey and keystoreKeyLookup
        run {
            // Creates an EC keystore if none exists, writes its certificate next to it, reads the
            // public key back from that file and checks the private key. Startup stops with an
            // exception if the key is absent or is not EC.
            val keystoreConfig = identityConfig.keystoreConfig

            KeystoreUtil.generateKeystoreIfMissing(
                keystoreConfig,
                KeystoreUtil.KeyAlgorithmType.EC,
            )

            val keystoreKeyLookup = KeystoreKeyLookup(keystoreConfig)

            // The certificate path swaps a .jks ending for .crt and otherwise appends .crt, so
            // server.jks gives server.crt and server.p12 gives server.p12.crt.
            val outputFile =
                if (keystoreConfig.keystore.endsWith(".jks")) {
                    File(keystoreConfig.keystore.substring(0, keystoreConfig.keystore.length - 4) + ".crt")
                } else {
                    File(keystoreConfig.keystore + ".crt")
                }

            KeystoreUtil.extractCrtFile(keystoreConfig.keystore, keystoreConfig.keystorePassword, outputFile)

            if (logger.isDebugEnabled) {
                logger.debug("Extracted public key to: ${outputFile.path}")
            }

            // This public key goes to devices in the registration reply, and to unpaired locks
            // inside LockPublicKeyExchange in nocDownload.
            this.publicKey = KeystoreUtil.getPublicKeyFromCrtPem(outputFile) as ECPublicKey

            // Checked here so that loadOurPrivateKey, which looks up the same alias with no cred
            // class, can cast the result to ECPrivateKey on each request. keystoreKeyLookup is
            // stored only after both checks pass.
            val privateKey = keystoreKeyLookup.lookupPrivateKey(credClass = null, credId = "mykey") ?: throw Exception("Unable to get private key")
            if (privateKey !is ECPrivateKey) {
                throw Exception("Private key is not ECPrivateKey")
            }

            this.keystoreKeyLookup = keystoreKeyLookup
        }

        val driverConfig = daemonGlobals.daemonConfig.mobileCredCloudApiPublisherConfig ?: MobileCredCloudApiPublisherConfig()

        val webServerConfig = driverConfig.webServerConfig

        // A configured port of 0 means 7000. healthCheck applies the same rule to build its probe
        // URL, so the two must change together.
        val listenPort =
            if (webServerConfig.listenPort == 0) {
                7000
            } else {
                webServerConfig.listenPort
            }

        // Assigned in exactly one of the branches below and used only in the startup log line.
        val scheme: String

        // HTTPS mode: both the web server keystore config and its keystore path must be set,
        // otherwise startup throws, and the keystore file is generated if it is missing.
        if (webServerConfig.isUseHttps) {
            scheme = "https"
            val webServerKeystoreConfig = webServerConfig.keystoreConfig ?: throw Exception("useHttps=true, but no keystoreConfig")
            val webServerKeystore = webServerKeystoreConfig.keystore ?: throw Exception("useHttps=true, but no keystore")

            KeystoreUtil.generateKeystoreIfMissing(webServerKeystoreConfig)

            // The TLS context is built from the web server keystore, which is configured
            // separately from the identity keystore that holds the JWE key.
            val webServerSslContextFactory =
                SslContextFactory.Server().apply {
                    this.keyStorePath = webServerKeystore
                    this.setKeyStorePassword(webServerKeystoreConfig.keystorePassword)
                }

            val webServerHttpConfig =
                HttpConfiguration().apply {
                    this.secureScheme = "https"
                    this.securePort = listenPort
                    this.addCustomizer(
                        SecureRequestCustomizer().apply {
                            // Accept requests whose host does not match the certificate's SNI host name
                            this.isSniHostCheck = false
                        },
                    )
                }

            // The port is given three times, on the Jetty config, on the added connector and in
            // start below, and all three use listenPort.
            this.javalin =
                Javalin.create { config ->
                    config.startup.showJavalinBanner = false
                    config.jetty.port = listenPort
                    // Adds a connector that runs TLS with http/1.1 as the next protocol, followed
                    // by plain HTTP handling with webServerHttpConfig.
                    config.jetty.addConnector { server, _ ->
                        ServerConnector(
                            server,
                            SslConnectionFactory(
                                webServerSslContextFactory,
                                "http/1.1",
                            ),
                            HttpConnectionFactory(webServerHttpConfig),
                        ).apply {
                            this.port = listenPort
                        }
                    }

                    // The route table is repeated verbatim in the HTTP branch, so a route added or
                    // changed here must be changed there too. The GET routes for software updates
                    // and rebranding packages take neither a mobileId nor a JWE body.
                    config.routes.apiBuilder {
                        path("/mca") {
                            get("/health-check", ::handleGetHealthCheck)
                            post("/preregister-mobile-device", ::preRegisterMobileDevice)
                            // Both registration routes share one method; byProxy=true skips the
                            // phone number and OTP checks.
                            post("/register-mobile-device") { ctx -> this.registerMobileDevice(ctx = ctx, byProxy = false) }
                            post("/register-mobile-device-by-proxy") { ctx -> this.registerMobileDevice(ctx = ctx, byProxy = true) }
                            post("/mobile-device-info", ::mobileDeviceInfo)
                            post("/mobile-creds", ::mobileCreds)
                            post("/noc-download", ::nocDownload)
                            post("/noc-upload-available", ::nocUploadAvailable)
                            post("/noc-upload", ::nocUpload)
                            post("/set-push-token", ::setPushToken)
                            post("/software-update-info-list", ::softwareUpdateInfoList)
                            get("/software-update/{unid}") { ctx -> this.softwareUpdate(ctx = ctx, unidStr = ctx.pathParam("unid")) }
                            post("/lock-info-list", ::lockInfoList)
                            // The door unid comes from the path, while mobileId still comes from
                            // the form body.
                            post("/lock-info/{unid}") { ctx -> this.lockInfo(ctx = ctx, unidStr = ctx.pathParam("unid")) }
                            post("/lock-create", ::lockCreate)
                            post("/lock-unpair", ::lockUnpair)
                            // PKOC and Aliro enrollment are handled entirely by their handler
                            // objects, with the same three operations each.
                            path("/pkoc") {
                                post("/challenge") { ctx -> pkocEnrollmentHandler.challenge(ctx) }
                                post("/enroll") { ctx -> pkocEnrollmentHandler.enroll(ctx) }
                                post("/unenroll") { ctx -> pkocEnrollmentHandler.unenroll(ctx) }
                            }
                            path("aliro") {
                                post("/challenge") { ctx -> aliroEnrollmentHandler.challenge(ctx) }
                                post("/enroll") { ctx -> aliroEnrollmentHandler.enroll(ctx) }
                                post("/unenroll") { ctx -> aliroEnrollmentHandler.unenroll(ctx) }
                            }
                            get("/rebranding-package/{rebrandingCode}") { ctx ->
                                this.rebrandingPackage(ctx = ctx, rebrandingCodeStr = ctx.pathParam("rebrandingCode"))
                            }
                        }
                    }

                    // Javalin picks the handler registered for the closest matching exception
                    // class, so an HttpStatusCodeException answers with its own status code, while
                    // any other exception becomes a 500.
                    config.routes.exception(HttpStatusCodeException::class.java, HttpsStatusCodeExceptionHandler())
                    config.routes.exception(Exception::class.java, HttpsUncaughtExceptionHandler())
                }
        } else {
            // Plain HTTP mode adds no connector, so Javalin's default connector serves on the port
            // passed to start.
            scheme = "http"
            this.javalin =
                Javalin.create { config ->
                    config.startup.showJavalinBanner = false

                    config.routes.apiBuilder {
                        path("/mca") {
                            get("/health-check", ::handleGetHealthCheck)
                            post("/preregister-mobile-device", ::preRegisterMobileDevice)
                            post("/register-mobile-device") { ctx -> this.registerMobileDevice(ctx = ctx, byProxy = false) }
                            post("/register-mobile-device-by-proxy") { ctx -> this.registerMobileDevice(ctx = ctx, byProxy = true) }
                            post("/mobile-device-info", ::mobileDeviceInfo)
                            post("/mobile-creds", ::mobileCreds)
                            post("/noc-download", ::nocDownload)
                            post("/noc-upload-available", ::nocUploadAvailable)
                            post("/noc-upload", ::nocUpload)
                            post("/set-push-token", ::setPushToken)
                            post("/software-update-info-list", ::softwareUpdateInfoList)
                            get("/software-update/{unid}") { ctx -> this.softwareUpdate(ctx = ctx, unidStr = ctx.pathParam("unid")) }
                            post("/lock-info-list", ::lockInfoList)
                            post("/lock-info/{unid}") { ctx -> this.lockInfo(ctx = ctx, unidStr = ctx.pathParam("unid")) }
                            post("/lock-create", ::lockCreate)
                            post("/lock-unpair", ::lockUnpair)
                            path("/pkoc") {
                                post("/challenge") { ctx -> pkocEnrollmentHandler.challenge(ctx) }
                                post("/enroll") { ctx -> pkocEnrollmentHandler.enroll(ctx) }
                                post("/unenroll") { ctx -> pkocEnrollmentHandler.unenroll(ctx) }
                            }
                            path("aliro") {
                                post("/challenge") { ctx -> aliroEnrollmentHandler.challenge(ctx) }
                                post("/enroll") { ctx -> aliroEnrollmentHandler.enroll(ctx) }
                                post("/unenroll") { ctx -> aliroEnrollmentHandler.unenroll(ctx) }
                            }
                            get("/rebranding-package/{rebrandingCode}") { ctx ->
                                this.rebrandingPackage(ctx = ctx, rebrandingCodeStr = ctx.pathParam("rebrandingCode"))
                            }
                        }
                    }

                    // Same mapping as in the HTTPS branch, through the HTTP-named handler classes,
                    // which behave identically.
                    config.routes.exception(HttpStatusCodeException::class.java, HttpStatusCodeExceptionHandler())
                    config.routes.exception(Exception::class.java, HttpUncaughtExceptionHandler())
                }
        }

        logger.info("Starting Javalin web server, using $scheme, listening on port $listenPort")

        javalin!!.start(listenPort)

        // A config without numExecutorThreads gets one worker thread; the count is logged only
        // when it is larger than one.
        val numExecutorThreads = driverConfig.numExecutorThreads ?: 1

        if (numExecutorThreads > 1) {
            // Only print if a non-default value
            if (logger.isDebugEnabled) {
                logger.debug("numExecutorThreads: $numExecutorThreads")
            }
        }

        // Built on the daemon's thread group; getThreads and join report on these threads.
        this.executor =
            RoundRobinScheduledExecutorService(
                threadGroup,
                "<Mobile Cred Cloud API Publisher>",
                numExecutorThreads,
            )

        credHolderMessagingMgr =
            CredHolderMessagingMgr(
                daemonConfig = daemonGlobals.daemonConfig,
                rebrandingPackageMgr = daemonGlobals.rebrandingPackageMgr,
            )

        // First run of the periodic state refresh, submitted at once with no key; each run then
        // schedules the next.
        run {
            executor!!.submit(null, PeriodicDevStateRunnable())
        }
    }

    /**
     * Field-less reply body that preRegisterMobileDevice passes to ctx.json.
     */
    class Empty

    /**
     * Stops the web server first and then the executor. Both calls are null-safe, so this also
     * works after a startup that failed part way.
     */
    override fun stop() {
        javalin?.stop()
        executor?.shutdownNow()
    }

    /**
     * Waits up to millis for the executor threads; it does nothing before the executor exists.
     */
    override fun join(millis: Int) {
        executor?.join(millis)
    }

    /**
     * Null until runLicensed has created the executor.
     */
    override fun getThreads(): List<Thread>? {
        return executor?.allThreads
    }

    /**
     * The HTTP status comes entirely from the shared health-check handler, and no body is written.
     */
    private fun handleGetHealthCheck(ctx: Context) {
        ctx.status(healthCheckHandler.handleGetHealthCheck(logger))
    }

    /**
     * First registration step: validates the form, creates an OTP for the mobileId and sends it
     * through the messaging manager, then answers with an empty body. An existing device with the
     * same mobileId is only logged, whether or not its phone number matches.
     */
    private fun preRegisterMobileDevice(ctx: Context) {
        val logPrefix = ""
        val mobileIdStr = ctx.formParam("mobileId") ?: throw BadRequestException("Missing form parameter: mobileId")
        // A missing phone number gives 400 before anything is logged, and a blank one is refused
        // with 400 as well.
        val phoneNumber = ctx.formParam("phoneNumber") ?: throw BadRequestException("Missing form parameter: phoneNumber")
        if (phoneNumber.isBlank()) {
            throw BadRequestException("Invalid form parameter: phoneNumber")
        }
        val language: String? = ctx.formParam("language")
        // No rebranding code is known at this stage, so the OTP message always goes out without
        // one.
        val rebrandingCode: Int? = null
        logger.info("post: ${ctx.path()}")
        if (mobileIdStr.isBlank()) {
            throw BadRequestException("Missing form parameter: mobileId")
        }
        // Accepts 0 through 18446744073709551615. Inputs such as -1, 1.5 or 18446744073709551616
        // make toULong throw, and that becomes 400 here.
        val mobileId: ULong = try {
            mobileIdStr.toULong()
        } catch (e: Exception) {
            throw BadRequestException("Invalid form parameter: mobileId: $e")
        }
        val session = dbFacade.openSession()
        try {
            // findMobileDevice parses mobileIdStr again; the parse above has already proved it
            // valid, so this cannot fail on format.
            val mobileDeviceFromDb = findMobileDevice(mobileIdStr, session)
            if (mobileDeviceFromDb != null) {
                if (mobileDeviceFromDb.phoneNumber != phoneNumber) {
                    logger.warn("preRegisterMobileDevice: MobileDevice with mobileId=$mobileId already exists, but phoneNumber changed: existing=${mobileDeviceFromDb.phoneNumber} submitted=$phoneNumber, allowing")
                } else {
                    logger.warn("preRegisterMobileDevice: MobileDevice with mobileId=$mobileId already exists, phoneNumber is the same, allowing")
                }
            }
            // generateOTP here and verifyOTP in registerMobileDevice both receive the mobileId
            // string exactly as it was posted.
            val otpRecord = otpMgr.generateOTP(mobileIdStr)
            logger.info("preRegisterMobileDevice: OTP generated for MobileDevice with mobileId=$mobileId")
            // A transient MobileDevice, never saved, that serves only as the message recipient.
            // toLong keeps all 64 bits, so 18446744073709551615 becomes -1, the same stored form
            // that registerMobileDevice uses.
            val mobileDevice = MobileDevice()
            mobileDevice.mobileId = mobileId.toLong()
            mobileDevice.phoneNumber = phoneNumber
            mobileDevice.language = language
            // A messaging failure becomes 503; any other exception from sending reaches the
            // generic catch below and is rethrown.
            try {
                sendOtp(mobileDevice, rebrandingCode, otpRecord, dbFacade, session)
            } catch (e: CredHolderMessagingException) {
                logger.warn("preRegisterMobileDevice: Unable to send OTP: $e")
                throw ServiceUnavailableException("Unable to send OTP")
            }
        } catch (e: HttpStatusCodeException) {
            // Status exceptions are logged at warn and other exceptions at error with a stack
            // trace. Both are rethrown for the Javalin exception handlers, and finally closes the
            // session on every path.
            logger.warn("${logPrefix}preRegisterMobileDevice: $e")
            throw e
        } catch (e: Exception) {
            logger.error("${logPrefix}preRegisterMobileDevice: $e", e)
            throw e
        } finally {
            dbFacade.closeSession(session)
        }
        // The empty reply is written only after the session has been closed.
        ctx.json(Empty())
    }

    /**
     * Builds the message from resource keys: one for the SMS text, one for the mail subject and,
     * in ss, one for the mail body. os supplies the arguments in the order OTP, product name and
     * 15, and the recipient carries the device and rebranding code.
     */
    @Throws(CredHolderMessagingException::class)
    private fun sendOtp(mobileDevice: MobileDevice, rebrandingCode: Int?, otpRecord: OTPRecord, dbFacade: DbFacade, session: Session): CredHolderMessagingResult {
        val ss = arrayOf("mobileDevice.otp.mail.body")
        val os = arrayOf(otpRecord.otp, SoftwareVersion.PRODUCT, 15)
        val credHolderMessage = CredHolderMessage("mobileDevice.otp.sms.message", "mobileDevice.otp.mail.subject", ss, os)
        return credHolderMessagingMgr.sendMessage(MobileDeviceMessageRecipient(mobileDevice, rebrandingCode), credHolderMessage, dbFacade, session)
    }

    /**
     * Second registration step. A new mobileId gets an EncryptionKey, an EncryptionKeyRef and a
     * confirmed MobileDevice, after other devices with the same phone number have been removed. A
     * known mobileId succeeds only if os, phone number and key all match, and then nothing
     * changes. Either way the reply carries the server public key.
     */
    private fun registerMobileDevice(ctx: Context, byProxy: Boolean) {
        var logPrefix = ""
        // os is optional: a missing value stays null, but a name that is not a MobileOS constant
        // makes valueOf throw, giving 400.
        val os     = try { ctx.formParam("os")?.let { MobileOS.valueOf(it) } } catch (e : Exception) { throw BadRequestException("Invalid form parameter: os: $e") }
        val language = ctx.formParam("language")
        val mobileIdStr = ctx.formParam("mobileId") ?: throw BadRequestException("Missing form parameter: mobileId")
        // Parsed as unsigned and kept as its signed bit pattern, so 18446744073709551615 becomes
        // -1. This is the value used in the queries and saved below.
        val mobileIdAsLong = try { mobileIdStr.toULong().toLong() } catch (e: Exception) { throw BadRequestException("mobileId is not a valid 64-bit number") }
        val phoneNumber = ctx.formParam("phoneNumber")
        // The prefix uses the phone number if one was sent, so a proxy registration without a
        // number logs with no prefix.
        logPrefix = logPrefix(phoneNumber)
        // Direct registration needs a phone number and an OTP that OTPMgr accepts for this
        // mobileId. Proxy registration checks neither and only logs a warning.
        if (!byProxy) {
            if (phoneNumber == null) throw BadRequestException("Missing form parameter: phoneNumber")
            val otp = ctx.formParam("otp") ?: throw BadRequestException("Missing form parameter: otp")
            if (!otpMgr.verifyOTP(mobileIdStr, otp)) {
                logger.info("${logPrefix}registerMobileDevice: Invalid OTP for mobileId=${mobileIdStr}")
                throw BadRequestException("Invalid OTP")
            }
        } else {
            logger.warn("${logPrefix}registerMobileDevice: byProxy=true: phoneNumber=$phoneNumber")
        }
        val mobileDevicePublicKeyBase64 = ctx.formParam("publicKey") ?: throw BadRequestException("Missing form parameter: publicKey")
        // The key text is decoded twice: here to get the bytes that are stored, and on the next
        // line through jweCrypto only to prove that a public key can be built from it. The result
        // of that second decode is discarded.
        val mobileDevicePublicKeyBytes = try { Base64().decode(mobileDevicePublicKeyBase64) } catch (e : Exception) { throw BadRequestException("Invalid base-64 form parameter: publicKey: $e") }
        try { jweCrypto.decodePublicKeyFromBase64(mobileDevicePublicKeyBase64) } catch (e : Exception) { throw BadRequestException("Unable to decode/generate public key from form parameter: publicKey: $e") }
        logger.info("${logPrefix}registerMobileDevice: post: ${ctx.path()}")
        val session = dbFacade.openSession()
        try {
            // The transaction is opened before any read, so that on the new-device path the
            // deletions and inserts commit together in flushAndCommit.
            DbFacade.beginTransactionIfNotActive(session)
            // Built before the lookup because it serves both for comparison with an existing
            // device and for saving a new one. loadMobileDevicePublicKey later insists on exactly
            // this algorithm, this size and the MOBILE_DEVICE_ prefix.
            val encryptionKey = EncryptionKey("PUBLIC_EC_secp256r1", ENCRYPTION_KEY_SIZE, "MOBILE_DEVICE_$mobileIdStr", mobileDevicePublicKeyBytes)
            val existingMobileDevicesWithSameMobileId = session.createCriteria(MobileDevice::class.java).add(Restrictions.eq(ObjPropertyAuto.MobileDevice.mobileId.propertyName, mobileIdAsLong)).list() as List<MobileDevice>
            // Registering the same device again is accepted as a no-op only when every submitted
            // value matches what is stored.
            if (existingMobileDevicesWithSameMobileId.isNotEmpty()) {
                val existing = existingMobileDevicesWithSameMobileId[0]
                var anyChangeFromExisting = false
                if (existing.os != os) {
                    logger.warn("${logPrefix}registerMobileDevice: Existing os does not match: existing=${existing.os} submitted=${os}")
                    anyChangeFromExisting = true
                }
                // In proxy mode the submitted phone number may be null, and then it matches only a
                // stored null.
                if (existing.phoneNumber != phoneNumber) {
                    logger.warn("${logPrefix}registerMobileDevice: Existing phoneNumber does not match: existing=${existing.phoneNumber} submitted=${phoneNumber}")
                    anyChangeFromExisting = true
                }
                var existingEncryptionKey : EncryptionKey? = null
                if (existing.publicKey != null) { existingEncryptionKey = dbFacade.loadEncryptionKey(session, existing.publicKey) }
                // A device with no stored key reference, or whose key cannot be loaded, counts as
                // a mismatch.
                if ((existingEncryptionKey == null) || !equivalent(existingEncryptionKey, encryptionKey)) {
                    logger.warn("${logPrefix}registerMobileDevice: Existing encryptionKey does not match")
                    anyChangeFromExisting = true
                }
                if (anyChangeFromExisting) {
                    logger.warn("${logPrefix}registerMobileDevice: MobileDevice with mobileId=${mobileIdStr} already exists, but is not equivalent, returning bad request")
                    throw BadRequestException("MobileDevice with mobileId=${mobileIdStr} already exists, but is not equivalent")
                } else {
                    logger.info("${logPrefix}registerMobileDevice: MobileDevice with mobileId=${mobileIdStr} already exists, but is equivalent, returning success")
                }
            } else {
                // The new key is validated before anything is deleted, so a key that fails
                // validation leaves the old devices in place.
                val validationErrors = dbFacade.dbMgr.validateAndLog(logger, encryptionKey)
                if (validationErrors > 0) {
                    logger.warn("${logPrefix}registerMobileDevice: Validation failed for EncryptionKey with keyIdentifier=${encryptionKey.keyIdentifier}, MobileDevice.mobileId=${mobileIdStr}")
                    throw BadRequestException("Validation failed")
                }
                // Other devices stored with this phone number are removed, so afterwards this
                // mobileId is the only stored device with that number.
                val existingMobileDevicesWithSamePhoneNumberDifferentMobileId = session.createCriteria(MobileDevice::class.java)
                    .add(Restrictions.and(
                        Restrictions.eq(ObjPropertyAuto.MobileDevice.phoneNumber.propertyName, phoneNumber),
                        Restrictions.ne(ObjPropertyAuto.MobileDevice.mobileId.propertyName, mobileIdAsLong))
                    ).list() as List<MobileDevice>
                if (existingMobileDevicesWithSamePhoneNumberDifferentMobileId.isNotEmpty()) {
                    logger.info("${logPrefix}registerMobileDevice: ${existingMobileDevicesWithSamePhoneNumberDifferentMobileId.size} MobileDevice(s) with phoneNumber=${phoneNumber} already exists with different mobileId, will remove")
                    for (existingMobileDevice in existingMobileDevicesWithSamePhoneNumberDifferentMobileId) {
                        // A LinkedHashSet, so a cred holder linked through several phones of the
                        // same device is updated and cleaned up only once.
                        val updatedCredHolders = LinkedHashSet<CredHolder>()
                        for (credHolderPhone in existingMobileDevice.credHolderPhones) {
                            logger.info("${logPrefix}registerMobileDevice: Removing MobileDevice reference from CredHolderPhone with phoneNumber=${credHolderPhone.phoneNumber}, belongs to ${CredHolderRef(credHolderPhone.credHolder)}")
                            credHolderPhone.mobileDevice = null
                            updatedCredHolders.add(credHolderPhone.credHolder)
                        }
                        for (credHolder in updatedCredHolders) {
                            logger.info("${logPrefix}registerMobileDevice: Updating ${CredHolderRef(credHolder)} because CredHolderPhone(s) were modified")
                            session.update(credHolder)
                        }
                        if (existingMobileDevice.publicKey != null) {
                            // The ref is reloaded by unid. Its EncryptionKey is loaded and deleted
                            // only when keystoreIdentifier is DB; for other refs only the ref row
                            // goes.
                            val encryptionKeyRefReloaded = session.load(EncryptionKeyRef::class.java, existingMobileDevice.publicKey.unid)
                            var encryptionKey : EncryptionKey? = null
                            if (NullSafe.equals(encryptionKeyRefReloaded.keystoreIdentifier, "DB")) {
                                encryptionKey = dbFacade.loadEncryptionKey(session, encryptionKeyRefReloaded)
                            }
                            logger.info("${logPrefix}registerMobileDevice: clearing publicKey (ref) for MobileDevice with mobileId=${existingMobileDevice.mobileId} phoneNumber=${existingMobileDevice.phoneNumber}")
                            // The device's reference is cleared before the ref row is deleted, so
                            // the device does not point at a deleted row within this session.
                            existingMobileDevice.publicKey = null
                            logger.info("${logPrefix}registerMobileDevice: deleting: ${EncryptionKeyRefRef(encryptionKeyRefReloaded)}")
                            session.delete(encryptionKeyRefReloaded)
                            if (encryptionKey != null) {
                                logger.info("${logPrefix}registerMobileDevice: deleting: ${z9.xml.EncryptionKeyRef(encryptionKey)}")
                                session.delete(encryptionKey)
                            }
                        }
                        // PKOC and Aliro creds of the holders just unlinked are deleted together
                        // with the old device.
                        pkocEnrollmentHandler.deletePkocCredsForCredHolders(session, updatedCredHolders, "${logPrefix}registerMobileDevice: ")
                        aliroEnrollmentHandler.deleteAliroCredsForCredHolders(session, updatedCredHolders, "${logPrefix}registerMobileDevice: ")
                        logger.info("${logPrefix}registerMobileDevice: Removing MobileDevice with mobileId=${existingMobileDevice.mobileId} phoneNumber=${existingMobileDevice.phoneNumber}")
                        session.delete(existingMobileDevice)
                    }
                }
                // Saved in reference order: the key, then the ref built from it, then the device
                // that points at the ref.
                session.save(encryptionKey)
                logger.info("${logPrefix}registerMobileDevice: saved EncryptionKey with keyIdentifier=${encryptionKey.keyIdentifier}")
                val encryptionKeyRef = EncryptionKeyRef(encryptionKey)
                session.save(encryptionKeyRef)
                logger.info("${logPrefix}registerMobileDevice: saved EncryptionKeyRef with keyIdentifier=${encryptionKeyRef.keyIdentifier}")
                val mobileDevice = MobileDevice()
                mobileDevice.enabled = true
                mobileDevice.os = os
                mobileDevice.language = language
                mobileDevice.mobileId = mobileIdAsLong
                mobileDevice.phoneNumber = phoneNumber
                mobileDevice.name = mobileIdStr
                mobileDevice.publicKey = encryptionKeyRef
                // Marked confirmed at once, because loadMobileDeviceContext refuses unconfirmed
                // devices on every later call.
                mobileDevice.isConfirmed = true
                mobileDevice.confirmationDate = Date()
                // A validation failure throws before the commit, so the key, the ref and the
                // deletions above are never committed.
                val mobileDeviceValidationErrors = dbFacade.dbMgr.validateAndLog(logger, mobileDevice)
                if (mobileDeviceValidationErrors > 0) {
                    logger.warn("${logPrefix}registerMobileDevice: Validation failed for MobileDevice with mobileId=${mobileIdStr}")
                    throw BadRequestException("Validation failed")
                }
                session.save(mobileDevice)
                logger.info("${logPrefix}registerMobileDevice: saved MobileDevice with mobileId=${mobileIdStr} phoneNumber=${phoneNumber}")
                // Only the new-device path commits; the path for an equivalent existing device has
                // nothing to write.
                DbFacade.flushAndCommit(session)
            }
        } catch (e: HttpStatusCodeException) {
            logger.warn("${logPrefix}registerMobileDevice: $e")
            throw e
        } catch (e: Exception) {
            logger.error("${logPrefix}registerMobileDevice: $e", e)
            throw e
        } finally {
            dbFacade.closeSession(session)
        }
        val ourPublicKey = publicKey ?: throw Exception("No (our) public key")
        val ourPublicKeyBase64 = jweCrypto.encodePublicKeyToBase64(ourPublicKey)
        // The reply carries the server's EC public key in base 64, which the device needs for the
        // JWE exchange of every later call.
        val result = RegisterMobileDeviceResult(ourPublicKeyBase64)
        ctx.json(result)
    }

    /**
     * Keys are equivalent when algorithm, size, keyIdentifier and key bytes all match. Ids and
     * other fields are ignored, so a freshly built, unsaved key can match a stored one.
     */
    private fun equivalent(a: EncryptionKey, b: EncryptionKey): Boolean {
        if (a.algorithm != b.algorithm) return false
        if (a.size != b.size) return false
        if (a.keyIdentifier != b.keyIdentifier) return false
        if (!Bytes.equivalent(a.bytes, b.bytes)) return false
        return true
    }


    /**
     * Builds the per-request context that every JWE handler needs. A missing device gives 404, and
     * a disabled or unconfirmed one gives 400. Both keys are loaded, and the log prefix includes
     * the account only when there is exactly one.
     */
    internal fun loadMobileDeviceContext(mobileIdStr: String, session: Session, functionForLogging: String): MobileDeviceContext {
        val mobileDevice = loadMobileDevice(mobileIdStr, session)
        var logPrefix = "${mobileDevice.logPrefix()}${functionForLogging}: "
        val mobileId = mobileIdStr.toULong()
        logger.info("${logPrefix}MobileDevice found with mobileId=${mobileId}: unid=${mobileDevice.unid}, phoneNumber=${mobileDevice.phoneNumber}")
        if (!mobileDevice.enabled) {
            logger.info("${logPrefix}mobileDevice with mobileId=${mobileId} is not enabled")
            throw BadRequestException("MobileDevice not enabled")
        }
        if (!mobileDevice.isConfirmed) {
            logger.info("${logPrefix}mobileDevice with mobileId=${mobileId} is not confirmed")
            throw BadRequestException("MobileDevice not confirmed")
        }
        val ourPrivateKey = loadOurPrivateKey()
        val mobileDevicePublicKey = loadMobileDevicePublicKey(mobileDevice, session)
        // Accounts are keyed by unid, so two holders on the same account count once.
        val accountsByUnid = LinkedHashMap<Any, Account>()
        var associatedWithNullAccount = false
        for (credHolderPhone in mobileDevice.credHolderPhones) {
            val account = credHolderPhone.credHolder.account
            if (account != null) {
                accountsByUnid[account.unid] = account
            } else {
                associatedWithNullAccount = true
            }
        }
        var account : Account? = null
        // An account goes into the prefix only if every linked holder has one and they all agree.
        // Holders on A and A give A; holders on A and B, or on A and none, give no account, and so
        // does a device with no holders.
        if (!associatedWithNullAccount && (accountsByUnid.size == 1)) {
            account = accountsByUnid.values.first()
        }
        logPrefix = logPrefix(account) + mobileDevice.logPrefix()
        return MobileDeviceContext(mobileDevice, mobileId, ourPrivateKey, mobileDevicePublicKey, logPrefix)
    }


    /**
     * Collects every DevMod whose parent chain reaches the lock DevMod, plus the direct-IO variant
     * when SUPPORT_Z9IO_DIRECT is on. The criterion selects all lock doors in mobileCreds,
     * nocDownload and lockInfoList.
     */
    private fun z9LockDevModCriteria() : Criterion {
        val z9LockDevMods: HashSet<DevMod> = HashSet<DevMod>()
        for (it in DevMod.entries) {
            if (isZ9LockDevMod(it)) {
                z9LockDevMods.add(it)
            }
        }
        if (SUPPORT_Z9IO_DIRECT) {
            z9LockDevMods.add(DevMod.DOOR_Z9IO_DIRECT)
        }
        return Restrictions.`in`(ObjPropertyAuto.Door.devMod.propertyName, z9LockDevMods)
    }

    override fun managedByThisDriver(dev: Dev, sessionHolder: SessionHolder): Boolean {
        // The placeholder DevMod (a controller) is accepted without walking the parent chain,
        // so it is checked before the door type.
        if (dev.devMod == DevMod.IO_CONTROLLER_Z9_LOCK_PLACEHOLDER) return true
        // Apart from the placeholder controller, only doors qualify, and only when their DevMod
        // chain leads to the lock DevMod.
        if (dev.devType != DevType.DOOR) return false
        return isZ9LockDevMod(dev.devMod)
    }
    /**
     * Walks parentDevMod until it meets the lock DevMod (true) or runs out (false); a DevMod one
     * level below the lock DevMod is matched on the second call.
     */
    private fun isZ9LockDevMod(devMod: DevMod?): Boolean {
        when (devMod) {
            null -> return false
            DevMod.HID_ATRIUM_Z9_LOCK -> return true
            else -> return isZ9LockDevMod(devMod.parentDevMod)
        }
    }
    /**
     * A lock cred must allow door privileges and have a cred template with a card/PIN template
     * whose technology is Z9_LOCK. A missing cred template or card/PIN template returns false
     * without a log line.
     */
    private fun isZ9LockCred(cred: Cred): Boolean {
        val allowedPrivTypes: PrivTypes? = cred.allowedPrivTypes
        if (allowedPrivTypes?.door != true) {
            logger.info(Logging.logPrefix(cred) + "isZ9LockCred: ${CredRef(cred)}: allowedPrivTypes.door is not true, returning false")
            return false
        }
        val credTemplate: CredTemplate = cred.credTemplate ?: return false
        val cardPinTemplate: CardPinTemplate = credTemplate.cardPinTemplate ?: return false
        val credTechnology: CredTechnology? = cardPinTemplate.credTechnology
        if (credTechnology == null) {
            logger.info(Logging.logPrefix(cred) + "isZ9LockCred: ${CredRef(cred)}: credTechnology is null, not allowing")
            return false
        }
        when (credTechnology) {
            CredTechnology.Z9_LOCK -> {
                return true
            }

            else -> {
                logger.info(Logging.logPrefix(cred) + "isZ9LockCred: ${CredRef(cred)}: credTechnology is $credTechnology, not allowing")
                return false
            }
        }
    }
    /**
     * Collects the lock creds of the holders that linkedCredHolders finds, so calling it also runs
     * that method's phone reconciliation. The result is a HashSet with no defined order.
     */
    private fun linkedCreds(mobileDevice: MobileDevice, session: Session): Set<Cred> {
        val logPrefix = mobileDevice.logPrefix()
        val credHolders = linkedCredHolders(mobileDevice, session)
        val creds = hashSetOf<Cred>()
        for (credHolder in credHolders) {
            logger.info(logPrefix + "linkedCreds for MobileDevice mobileId=${mobileDevice.mobileId}: ${CredHolderRef(credHolder)}: checking ${credHolder.creds.size} Creds")
            for (cred in credHolder.creds) {
                if (isZ9LockCred(cred)) {
                    logger.info(logPrefix + "linkedCreds:  ${CredRef(cred)} is a Z9 Lock Cred, including")
                    creds.add(cred)
                } else {
                    logger.info(logPrefix + "linkedCreds:  ${CredRef(cred)} is not a Z9 Lock Cred, skipping")
                }
            }
        }
        return creds
    }
    /**
     * Shortcut for this driver's own platform.
     */
    private fun accountLicensedForPlatform(account: Account): Boolean {
        return accountLicensedForPlatform(account, PLATFORM)
    }

    /**
     * Checks if the account is licensed for the given platform.
     */
    internal fun accountLicensedForPlatform(account: Account, platform: DevPlatform): Boolean {
        // An account without merged licence content is treated as unlicensed.
        val license: AccountLicense = LicenseFacade.mergeLicenseContentForAccount(account) ?: return false
        val result: Boolean = LicenseFacade.checkDevPlatform(platform, license)
        logger.info(Logging.logPrefix(account) + "accountLicensedForPlatform: $platform ${AccountRef(account)}: $result")
        return result
    }

    /**
     * Accounts of the linked holders that are licensed for this platform; holders without an
     * account are skipped. lockCreate and lockUnpair require this set to be non-empty.
     */
    private fun linkedAccounts(mobileDevice: MobileDevice, session: Session): Set<Account> {
        val credHolders = linkedCredHolders(mobileDevice, session)
        val accounts = mutableSetOf<Account>()
        for (credHolder in credHolders) {
            val account: Account = credHolder.account ?: continue
            if (accountLicensedForPlatform(account)) accounts.add(account)
        }
        return accounts
    }

    private fun linkedAccounts(linkedCreds: Set<Cred>): Set<Account> {
        val accounts = mutableSetOf<Account>()
        for (cred in linkedCreds) {
            val account: Account = cred.account ?: continue
            if (accountLicensedForPlatform(account)) accounts.add(account)
        }
        return accounts
    }

    /**
     * Finds the CredHolders linked to the MobileDevice, based on phone number.
     */
    internal fun linkedCredHolders(mobileDevice: MobileDevice, session: Session): Set<CredHolder> {
        // Reconciles the device's CredHolderPhones with the database before answering. Links whose
        // number differs from the device's are dropped, and phones stored with the device's number
        // that are not linked yet are attached. Changes open a transaction but are not committed
        // here; each handler commits later with flushAndCommitIfTransactionActive. Holders reached
        // only through dropped links are not returned.
        val logPrefix = mobileDevice.logPrefix()

        val credHolderPhonesFromMobileDevice: Set<CredHolderPhone> = mobileDevice.credHolderPhones
        logger.info(logPrefix + "linkedCredHolders: MobileDevice mobileId=${mobileDevice.mobileId}: credHolderPhonesFromMobileDevice: ${credHolderPhonesFromMobileDevice.size}")
        val credHolders = mutableSetOf<CredHolder>()
        val credHolderPhonesToAdd = mutableSetOf<CredHolderPhone>()
        val credHolderPhonesToRemove = mutableSetOf<CredHolderPhone>()

        for (credHolderPhone in credHolderPhonesFromMobileDevice) {
            logger.info(logPrefix + "linkedCredHolders: phoneNumber: ${credHolderPhone.phoneNumber}")
            // A stale link, such as one left after the device's number changed, is queued for
            // removal, and its holder is not counted.
            if (credHolderPhone.phoneNumber != mobileDevice.phoneNumber) {
                logger.info(logPrefix + "linkedCredHolders: Phone number does not match between MobileDevice and CredHolder, will remove from MobileDevice mobileId=${mobileDevice.mobileId}: " + mobileDevice.phoneNumber + " " + credHolderPhone.phoneNumber)
                credHolderPhonesToRemove.add(credHolderPhone)
                continue
            }
            val credHolder: CredHolder? = credHolderPhone.credHolder
            if (credHolder != null) {
                credHolders.add(credHolder)
            }
        }

        // The unid list is taken before any additions, so it reflects only the links the device
        // had on entry.
        val credHolderPhones = mobileDevice.credHolderPhones
        val credHolderPhonesFromMobileDevice_Unids = credHolderPhones.map { it.unid }

        // All phones stored with the device's number, whichever device they currently point to.
        val credHolderPhonesFromDb: List<CredHolderPhone> = DbFacade.findCredHolderPhones(session, mobileDevice.phoneNumber)
        if (credHolderPhonesFromDb.isNotEmpty()) {
            for (credHolderPhone in credHolderPhonesFromDb) {
                val unid = credHolderPhone.unid
                // A phone with the same number that is linked elsewhere or nowhere is attached to
                // this device; a phone without a holder is only logged.
                if (unid !in credHolderPhonesFromMobileDevice_Unids) {
                    val credHolder: CredHolder? = credHolderPhone.credHolder
                    if (credHolder != null) {
                        logger.info(logPrefix + "linkedCredHolders: CredHolderPhone ${credHolderPhone.phoneNumber} found in DB associated with ${CredHolderRef(credHolder)}, but not in MobileDevice, will add to MobileDevice mobileId=${mobileDevice.mobileId}")
                        credHolderPhonesToAdd.add(credHolderPhone)
                        credHolders.add(credHolder)
                    } else {
                        logger.warn(logPrefix + "linkedCredHolders: CredHolderPhone ${credHolderPhone.phoneNumber} found in DB, but CredHolder is null, skipping")
                    }
                }
            }
        }

        // A transaction is opened only when something changes, so a call with nothing to change
        // leaves no transaction for the handler to commit.
        if (credHolderPhonesToAdd.isNotEmpty() || credHolderPhonesToRemove.isNotEmpty()) {
            DbFacade.beginTransactionIfNotActive(session)
            if (credHolderPhonesToAdd.isNotEmpty()) {
                logger.info(logPrefix + "linkedCredHolders: Adding ${credHolderPhonesToAdd.size} CredHolderPhones to MobileDevice mobileId=${mobileDevice.mobileId}")
                for (credHolderPhone in credHolderPhonesToAdd) {
                    // Both sides of the association are updated, so the in-memory collection
                    // agrees with the database for the rest of the request.
                    credHolderPhone.mobileDevice = mobileDevice
                    mobileDevice.credHolderPhones.add(credHolderPhone)
                }
            }
            if (credHolderPhonesToRemove.isNotEmpty()) {
                logger.warn(logPrefix + "linkedCredHolders: Removing ${credHolderPhonesToRemove.size} CredHolderPhones to MobileDevice mobileId=${mobileDevice.mobileId}")
                for (credHolderPhone in credHolderPhonesToRemove) {
                    credHolderPhone.mobileDevice = null
                    mobileDevice.credHolderPhones.remove(credHolderPhone)
                }
            }
        }

        logger.info(logPrefix + "linkedCredHolders: credHolders for MobileDevice mobileId=${mobileDevice.mobileId}: ${credHolders.size}")
        return credHolders
    }

    /**
     * Handles the mobile device information request.
     */
    private fun mobileDeviceInfo(ctx: Context) {

        var logPrefix = ""

        val mobileIdStr = ctx.formParam("mobileId") ?: throw BadRequestException("Missing form parameter: mobileId")

        if (logger.isDebugEnabled) {
            logger.debug("post: ${ctx.path()}")
        }

        val session = dbFacade.openSession()
        try {

            // The context is built first, so unknown, disabled and unconfirmed devices are
            // rejected before any other work.
            val mobileDeviceCtx = loadMobileDeviceContext(mobileIdStr, session, "mobileDeviceInfo")
            logPrefix = mobileDeviceCtx.logPrefix
            val mobileDevice = mobileDeviceCtx.mobileDevice

            val creds = linkedCreds(mobileDevice, session)
            logger.info(mobileDeviceCtx.logPrefix + "mobileDeviceInfo: creds: ${creds.size}")

            var administrator = false
            val rebrandingCodes = mutableSetOf<Int>()
            // A cred counts only if it, its holder and its account are enabled and it has not
            // expired; a cred without a holder or without an account skips that check.
            for (cred in creds) {
                if (!cred.enabled) {
                    logger.info(mobileDeviceCtx.logPrefix + "mobileDeviceInfo: ${CredRef(cred)} is not enabled, skipping")
                    continue
                }
                val credHolder = cred.credHolder
                if (credHolder != null) {
                    if (!credHolder.enabled) {
                        logger.info(mobileDeviceCtx.logPrefix + "mobileDeviceInfo: ${CredRef(cred)}: ${CredHolderRef(credHolder)} is not enabled, skipping")
                        continue
                    }
                }
                val account = cred.account
                if (account != null) {
                    if (!account.enabled) {
                        logger.info(mobileDeviceCtx.logPrefix + "mobileDeviceInfo: ${CredRef(cred)}: ${AccountRef(account)} is not enabled, skipping")
                        continue
                    }
                }
                val expires: Date? = AccessTransaction.getExpires(cred)
                if (expires != null) {
                    // Expired means the expiry lies before now; a cred whose expiry is still in
                    // the future is kept.
                    if (DateTime(expires).compareTo(DateTime.now()) < 0) {
                        logger.info(mobileDeviceCtx.logPrefix + "mobileDeviceInfo: ${CredRef(cred)} is expired, skipping")
                        continue
                    }
                }

                // One administrator cred among the usable creds makes the whole device an
                // administrator.
                val administratorThisCred: Boolean = AccessTransaction.getDoorAccessModifiers(cred).administrator == true

                val rebrandingCodeThisCred: Int? = DbFacade.getRebrandingCode(cred)
                logger.info(mobileDeviceCtx.logPrefix + "mobileDeviceInfo: ${CredRef(cred)} administrator=$administratorThisCred rebrandingCode=$rebrandingCodeThisCred")
                if (administratorThisCred) administrator = true
                if (rebrandingCodeThisCred != null) rebrandingCodes.add(rebrandingCodeThisCred)
            }

            // A rebranding code is only sent when all usable creds agree on a single one
            val rebrandingCode: Int? = if (rebrandingCodes.size == 1) rebrandingCodes.first() else null

            logger.info(mobileDeviceCtx.logPrefix + "mobileDeviceInfo: administrator=${administrator} rebrandingCode=$rebrandingCode")

            val resultObject = MobileDeviceInfoResult(
                administrator,
                rebrandingCode
            )

            // The encrypted reply is set before committing any link changes that linkedCredHolders
            // made.
            jweJson(resultObject, ctx, mobileDeviceCtx, "mobileDeviceInfo")

            DbFacade.flushAndCommitIfTransactionActive(session)
        } catch (e: HttpStatusCodeException) {
            logger.warn(logPrefix + "mobileDeviceInfo: $e")
            throw e
        } catch (e: Exception) {
            logger.error(logPrefix + "mobileDeviceInfo: $e", e)
            throw e
        } finally {
            dbFacade.closeSession(session)
        }
    }

	/**
	 * Returns, for each lock cred linked to the device, one GroupedCredential with an element for
	 * each lock door the cred may open. Creds whose account is disabled or not licensed for the
	 * lock platform are left out entirely, while each door is judged in mobileCredsLicensed.
	 */
	private fun mobileCreds(ctx: Context) {
		var logPrefix = ""
		val mobileIdStr = ctx.formParam("mobileId")
			?: throw BadRequestException("Missing form parameter: mobileId")
		@Suppress("UNUSED_VARIABLE")
		val clientLastUpdateIdBase64 = ctx.formParam("lastUpdateId")
		if (logger.isDebugEnabled) {
			logger.debug(logPrefix + "post: " + ctx.path())
		}
		val session = dbFacade.openSession()
		try {
			val mobileDeviceCtx = loadMobileDeviceContext(mobileIdStr, session, "mobileCreds")
			logPrefix = mobileDeviceCtx.logPrefix
			val mobileDevice = mobileDeviceCtx.mobileDevice
			val mobileId = mobileDeviceCtx.mobileId
			// The update id is the current time in milliseconds, so a later response carries a
			// larger id.
			val updateId = System.currentTimeMillis().toULong()
			val now = DateTime()

			val creds = linkedCreds(mobileDevice, session)
			if (logger.isDebugEnabled) {
				logger.debug(mobileDeviceCtx.logPrefix + "mobileCreds: creds: " + creds.size)
			}

			// All lock doors of every account are loaded once and shared by all creds; account
			// matching is done per door later.
			val doors = if (creds.isEmpty())
				emptyList()
			else
				session.createCriteria(Door::class.java)
					.add(z9LockDevModCriteria())
					.list() as List<Door>
			logger.info(mobileDeviceCtx.logPrefix + "mobileCreds: doors: " + doors.size)

			val groupedCredentials = arrayListOf<GroupedCredential>()
			for (cred in creds) {

				if (logger.isTraceEnabled) {
					logger.trace(mobileDeviceCtx.logPrefix + "mobileCreds:  " + CredRef(cred))
				}

				// determine account
				val credAccount = cred.account
				// A cred with no account is kept; only a present account that is disabled or
				// unlicensed excludes it.
				if (credAccount != null && (!credAccount.enabled || !accountLicensedForPlatform(credAccount))) {
					// account is not enabled or not licensed for credential platform, skip this pair
					if (logger.isTraceEnabled) {
						logger.trace(mobileDeviceCtx.logPrefix + "mobileCreds:  " + CredRef(cred) +
							": cred account " + AccountRef(credAccount) + " is not enabled or not licensed for platform")
					}
					continue
				}
				mobileCredsLicensed(cred, doors, now, mobileId, mobileDeviceCtx, session, groupedCredentials)
			}
			logger.info(mobileDeviceCtx.logPrefix + "mobileCreds: groupedCredentials: " + groupedCredentials.size)

			val resultObject = MobileCredsResult(
					updateId,
					groupedCredentials)

			jweJson(resultObject, ctx, mobileDeviceCtx, "mobileCreds")
			DbFacade.flushAndCommitIfTransactionActive(session)
		} catch (e: HttpStatusCodeException) {
			logger.warn(logPrefix + "mobileCreds: " + e)
			throw e
		} catch (e: Exception) {
			logger.error(logPrefix + "mobileCreds: " + e, e)
			throw e
		} finally {
			dbFacade.closeSession(session)
		}
	}

	/**
	 * The part of [mobileCreds] for one cred behind its licence check: the cred's element for each
	 * door, added to groupedCredentials.
	 */
	internal fun mobileCredsLicensed(cred: Cred, doors: List<Door>, now: DateTime, mobileId: ULong,
		mobileDeviceCtx: MobileDeviceContext, session: Session, groupedCredentials: MutableList<GroupedCredential>) {
		// A null administrator modifier counts as false.
		val administrator = AccessTransaction.getDoorAccessModifiers(cred).administrator
		val isAdmin: Boolean = administrator ?: false
		logger.info(mobileDeviceCtx.logPrefix + "mobileCreds: " + CredRef(cred) + " administrator=" + isAdmin)

		val groupedCredentialElements = arrayListOf<GroupedCredentialElement>()
		// Each door must pass three filters before any conversion: the accounts agree, the door
		// account is enabled, and a key ref is stored. A door that fails is logged and skipped for
		// this cred.
		for (door in doors) {

			// there are no legitimate accesses to make if the cred account is not the same as the door account,
			// unless one is null and the other is not null
			if (cred.account?.unid != null && door.account?.unid != null && cred.account?.unid != door.account?.unid) {
				logger.info(mobileDeviceCtx.logPrefix + "mobileCreds:  " + DoorRef(door) +
						": cred account " + AccountRef(cred.account) +
						" does not match door account " + AccountRef(door.account))
				continue
			}

			// don't perform accesses to/through a non-enabled door
			if (door.account != null && door.account?.enabled != true) {
				logger.info(mobileDeviceCtx.logPrefix + "mobileCreds:  " + DoorRef(door) +
						": door account " + AccountRef(door.account) + " is not enabled")
				continue
			}

			// don't issue lock credentials for doors which do not have an encryption key reference
			if (door.doorConfig?.encryptionKeyRef == null) {
				logger.info(mobileDeviceCtx.logPrefix + "mobileCreds:  " + DoorRef(door) +
						": unpaired: doorConfig.encryptionKeyRef is null")
				continue
			}

			logger.info(mobileDeviceCtx.logPrefix + "mobileCreds:  " + DoorRef(door))

			// convert the Cred to a LockCred
			try {
				// The schedule map is rebuilt for every door from the door's account, so schedule
				// oids match the ones nocDownload sends to the same lock.
				val schedUnidToOid = buildSchedUnidToOid(door.account, door.node?.nodeId, session)

				val lockCred = buildLockCred(cred, door, now, schedUnidToOid, mobileDeviceCtx, session)
				// don't generate lock credentials with no accesses
				if (lockCred.schedMaskBytes.all { it == 0.toUByte() }) {
					// A LockCred whose schedule mask bytes are all zero grants nothing, so no
					// element is made for it.
					throw SkipDomainObjectException("No access")
				}

				if (door.name == null) {
					throw SkipDomainObjectException("No name")
				}

				if (door.externalId == null) {
					throw SkipDomainObjectException("No externalId")
				}

				// the lock ID can be derived from the door external ID
				val lockId = getLockId(door)

				// generate the shared secret
				val sharedSecret = ByteArray(16)
				// A fresh 16-byte secret for each cred, door and request. The lock gets it inside
				// the encrypted authorization and the device gets it in base 64 in the element, so
				// both sides hold it.
				val rand = SecureRandom()
				rand.nextBytes(sharedSecret)

				// introduce the credential and the shared secret to the lock
				val lockCredAuthorization = LockCredAuthorization()
				lockCredAuthorization.lockId = lockId
				lockCredAuthorization.mobileId = mobileId
				lockCredAuthorization.cred = lockCred
				lockCredAuthorization.numSharedSecretBytes = sharedSecret.size.toByte()
				// The authorization holds its own copy, while the original array is base-64
				// encoded into the element below.
				lockCredAuthorization.sharedSecretBytes = sharedSecret.clone().asUByteArray()

				// add the schedule unid to lock credential
				for ((schedUnid, schedOid) in schedUnidToOid) {
					// Schedule oids start at 2 here, so oid 2 goes to slot 0 and oid 5 to slot 3.
					// numSchedUnids ends at the highest slot plus one, so oids 2 and 5 give 4.
					val schedIndex = (schedOid.toUInt() - 2u)
					lockCredAuthorization.schedUnids[schedIndex.toInt()] = schedUnid.toUInt()
					if (schedIndex + 1u >= lockCredAuthorization.numSchedUnids.toUInt()) {
						lockCredAuthorization.numSchedUnids = (schedIndex + 1u).toUByte()
					}
				}

				val lockCredAuthorizationPacket = LockPacket()
				lockCredAuthorizationPacket.content = lockCredAuthorization

				// A default-constructed expiry; the other bundle headers built in this file use
				// the same default.
				val hExpires = LockDateTime_ToSecond()

				// create the LockBundleHeader object
				val lockBundleHeader = LockBundleHeader(
						LockIdentificationType.AUTHORITATIVE_SOURCE,
						LockIdentificationType.MOBILE,
						LockIdentificationType.LOCK,
						0uL,
						mobileId,
						lockId,
						hExpires,
						false,
						1)
				// Header first, then the authorization. Every header in this file passes 1 as its
				// last argument and is followed by exactly one packet.
				val bundleHeaderPacket = LockPacket()
				bundleHeaderPacket.content = lockBundleHeader

				// serialize the bundle header and the credential authorization to LockPackets
				val packets = arrayOf(bundleHeaderPacket, lockCredAuthorizationPacket)

				// Serialized and encrypted for this lock; an encryption failure arrives as
				// SkipDomainObjectException and drops this door only.
				val opaqueContent = toOpaqueContentBase64(listOf(*packets), door, session)
				logger.info(mobileDeviceCtx.logPrefix + "mobileCreds:  toLockCred: opaqueContent=" + opaqueContent)

				// The element gives the device the lock id, the opaque bundle to pass on to the
				// lock, the LockCred in clear and the shared secret.
				val groupedCredentialElement = GroupedCredentialElement(
					lockId,
					opaqueContent,
					lockCred,
					sharedSecret.toBase64())

				groupedCredentialElements.add(groupedCredentialElement)
			} catch (e: SkipDomainObjectException) {
				// Skip and unconvertable exceptions drop only this door; any other exception
				// leaves the method and fails the whole mobileCreds request.
				logger.info(mobileDeviceCtx.logPrefix + "mobileCreds:  toLockCred: " +
					CredRef(cred) + " " + DoorRef(door) + ": " + e)
			} catch (e: UnconvertableDomainObjectException) {
				logger.info(mobileDeviceCtx.logPrefix + "mobileCreds:  toLockCred: " +
					CredRef(cred) + " " + DoorRef(door) + ": " + e)
			}
		}
		// The cred is added even when no door passed, so the device still sees it, with an empty
		// element list.
		val groupedCredential = GroupedCredential(
			cred.unid,
			cred.name,
			isAdmin,
			groupedCredentialElements)

		groupedCredentials.add(groupedCredential)
	}

	/**
	 * Runs the holiday and schedule conversions only for the sched-unid-to-oid map that they fill;
	 * the LockDbChange objects are thrown away. Both lists are ordered by unid, so the same data
	 * yields the same oids on every call.
	 */
	private fun buildSchedUnidToOid(account: Account?, nodeId: Long?, session: Session): Map<Int, UByte > {
		val schedUnidToOid = HashMap<Int, UByte>()

		val holTypeCriteria = DetachedCriteria.forClass(HolType::class.java)
		DbFacade.addAccountCriteria(account, holTypeCriteria)
		holTypeCriteria.addOrder(Order.asc(ObjPropertyAuto.HolType.unid.propertyName))
		val holTypes = DbFacade.getExecutableCriteria(holTypeCriteria, session).list() as List<HolType>
		val holTypeUnidToIndex = domain2Z9Lock.buildHolTypeUnidToIndex(holTypes)
		// With no HolCal, a new empty one is converted, so the schedule step always has holiday
		// indexes.
		val holCal = DbFacade.getSingletonHolCal(session, account)
		val lockDbChangeHol = LockDbChange_Hol()
		domain2Z9Lock.toLockHols(holCal ?: HolCal(), holTypeUnidToIndex, lockDbChangeHol)

		val schedCriteria = DetachedCriteria.forClass(Sched::class.java)
		DbFacade.addAccountCriteria(account, schedCriteria)
		schedCriteria.addOrder(Order.asc(ObjPropertyAuto.Sched.unid.propertyName))
		val scheds = DbFacade.getExecutableCriteria(schedCriteria, session).list() as List<Sched>
		val lockDbChangeSched = LockDbChange_Sched()
		domain2Z9Lock.toLockScheds(scheds, holTypeUnidToIndex, schedUnidToOid, lockDbChangeSched)

		return schedUnidToOid
	}

	private fun buildLockCred(
		cred: Cred,
		door: Door,
		now: DateTime,
		schedUnidToOid: Map<Int, UByte>,
		mobileDeviceCtx: MobileDeviceContext,
		session: Session): LockCred {

		// the lock ID can be derived from the door's externalId
		if (door.externalId == null) {
			throw SkipDomainObjectException("Door has no externalId")
		}
		// getLockId is called only for its check: a non-numeric externalId throws
		// UnconvertableDomainObjectException here.
		@Suppress("UNUSED_VARIABLE")
		val lockId = getLockId(door)

		// The door's time zone, or the JVM default when it has none, is used to turn cred dates
		// into lock dates.
		val timeZoneId: String = domain2Z9Lock.getTimeZone(door) ?: DateTimeZone.getDefault().id
		val dateTimeZone: DateTimeZone = DateTimeZone.forID(timeZoneId)
		// Data layouts of the door's account are ordered by priority and then unid, so the
		// conversion always sees them in the same order.
		val dataLayoutCriteria = DetachedCriteria.forClass(DataLayout::class.java)
		DbFacade.addAccountCriteria(door, dataLayoutCriteria)
		dataLayoutCriteria.addOrder(Order.asc(ObjPropertyAuto.DataLayout.priority.propertyName))
		dataLayoutCriteria.addOrder(Order.asc(ObjPropertyAuto.DataLayout.unid.propertyName))
		val dataLayouts = DbFacade.getExecutableCriteria(dataLayoutCriteria, session).list() as List<DataLayout>
		if (logger.isDebugEnabled) {
			logger.debug(mobileDeviceCtx.logPrefix + "buildLockCred: "
				+ DoorRef(door) + ": dataLayouts: "+ dataLayouts.size)
		}
		return domain2Z9Lock.toLockCred(cred, dateTimeZone, door, schedUnidToOid, dataLayouts, now)
	}

	/**
	 * NOC ids follow the clock in milliseconds but never repeat: two calls in millisecond 1000
	 * return 1000 and 1001. If the clock steps back, the ids keep counting up from the last one.
	 */
	private fun nextNocId(): ULong {
		synchronized(mostRecentNocIdGuard) {

			val ts = System.currentTimeMillis().toULong()
			if (ts > mostRecentNocId)
				mostRecentNocId = ts
			else
				++mostRecentNocId

			return mostRecentNocId
		}
	}

    /**
     * Builds the NOCs for all lock doors and answers with them and the ids the device may delete.
     * Unpaired doors get a transparent public key exchange. Paired doors get encrypted config,
     * holidays, schedules, schedule policies, two event controls and a cred list, each in its own
     * bundle, minus tracked content this device already downloaded. An error on one door skips
     * only that door.
     */
    private fun nocDownload(ctx: Context) {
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

            // The device's list of NOCs it still holds is decrypted and handed to the tracker,
            // whose answer becomes the delete list of the reply.
            val parsedNOCDownloadRequest = decryptAndParseJson(mobileDeviceCtx, jweContent, "nocDownload", NOCDownloadRequest::class.java)

            // NOC payloads and NOC IDs to readyToDeleteOnMobileDevice for this single /nocDownload response
            val resultDeleteOnMobileDevice = nocPayloadTracker.readyToDeleteOnMobileDevice(mobileDevice, parsedNOCDownloadRequest.onMobileDevice, session)
            val resultNOCs = mutableListOf<NOCPayload>()

            // iterate over doors with these criteria:
            val doorCriteria = session.createCriteria(Door::class.java)
                .add(z9LockDevModCriteria())
            // Every door matching the lock DevMod criterion is processed, whatever its account.
            val doors = doorCriteria.list() as List<Door>
            if (logger.isDebugEnabled) logger.debug("${mobileDeviceCtx.logPrefix}nocDownload: doors: ${doors.size}")

            doors.forEach { door ->
                try {
                    if (logger.isDebugEnabled) logger.debug("${mobileDeviceCtx.logPrefix}nocDownload:  ${DoorRef(door)}")

                    // A door with a missing or non-numeric externalId is skipped, because no lock
                    // id can be derived from it.
                    if (door.externalId == null) throw SkipDomainObjectException("Door has no externalId")
                    val lockId = getLockId(door)

                    val doorEncryptionKeyRef = door.doorConfig.encryptionKeyRef
                    // No key ref means the lock has not been paired, so the packet goes out as
                    // transparent content instead of through toOpaqueContentBase64.
                    val isNewlyPaired = doorEncryptionKeyRef == null
                    if (isNewlyPaired) {
                        logger.info("${mobileDeviceCtx.logPrefix}nocDownload:  ${DoorRef(door)}: unpaired (no EncryptionKeyRef), will send LockPublicKeyExchange")

                        // CASE 1a: not yet paired (initial pairing): send LockPublicKeyExchange
                        val lockPublicKeyExchange = LockPublicKeyExchange()
                        // The server public key in the lock's encoding, with its length byte set
                        // to match the array.
                        lockPublicKeyExchange.publicKeyBytes = z9LockCrypto!!.encodePublicKey(publicKey).toUByteArray()
                        lockPublicKeyExchange.numPublicKeyBytes = lockPublicKeyExchange.publicKeyBytes.size.toByte()
                        if (logger.isTraceEnabled) logger.trace("${mobileDeviceCtx.logPrefix}lockPublicKeyExchange.numPublicKeyBytes=${lockPublicKeyExchange.numPublicKeyBytes}")

                        val newlyPairedLockPackets = listOf(
                            LockPacket().apply { content = lockPublicKeyExchange }
                        )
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
                                1
                            )
                            val lockPacketsNewlyPairedBundle = listOf(
                                LockPacket().apply { content = newlyPairedLockBundleHeader },
                                lockPacket
                            )
                            val newlyPairedTransparentContent = toTransparentContentBase64(lockPacketsNewlyPairedBundle)
                            val newlyPairedNocId = nextNocId()
                            // Marked not opaque and never tracked, so the key exchange is offered
                            // on every download until pairing stores a key ref.
                            val newlyPairedNoc = NOCPayload(
                                toNOCPayloadClassification(lockPacket),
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

                        // The config comes from the door and its account's cred templates, and is
                        // flagged present through updateConfigPresent.
                        val pDbChangeConfig: LockPacket = LockDbChange_Config().let { dbChange ->
                            val hql_criteria = DetachedCriteria.forClass(CredTemplate::class.java)
                            DbFacade.addAccountCriteria(door, hql_criteria)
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
                            // The hash is taken before requestId gets its random value, so
                            // identical content hashes the same on every request and the tracker
                            // can recognise it. Swapping the two steps would make every hash new.
                            contentHashes[this] = contentHash(this, lockId, doorEncryptionKeyRef)
                            (this.content as LockDbChange_Config).requestId = abs(ThreadLocalRandom.current().nextLong())
                        }

                        // One holiday-type index map, shared by the holiday and schedule packets
                        // so both refer to holiday types by the same indexes.
                        val holTypeUnidToIndex = run {
                            val hql_criteria = DetachedCriteria.forClass(HolType::class.java)
                            DbFacade.addAccountCriteria(door, hql_criteria)
                            hql_criteria.addOrder(Order.asc(ObjPropertyAuto.HolType.unid.propertyName))
                            val holTypes = DbFacade.getExecutableCriteria(hql_criteria, session)
                                .list() as List<HolType>
                            domain2Z9Lock.buildHolTypeUnidToIndex(holTypes)
                        }

                        val pDbChangeHol: LockPacket = LockDbChange_Hol().let { dbChange ->
                            val holCalSingleton = DbFacade.getSingletonHolCal(session, door)
                            val holCal = holCalSingleton ?: HolCal() // no HolCal yet: use an empty one
                            domain2Z9Lock.toLockHols(holCal, holTypeUnidToIndex, dbChange)
                            if (logger.isDebugEnabled) logger.debug("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}: adding NOC containing $dbChange")
                            LockPacket().apply { content = dbChange }
                        }.apply {
                            contentHashes[this] = contentHash(this, lockId, doorEncryptionKeyRef)
                            (this.content as LockDbChange_Hol).requestId = abs(ThreadLocalRandom.current().nextLong())
                        }

                        // schedUnidToOid maps Sched.unid (Int) to an OID UByte index; for SchedPolicy
                        val schedUnidToOid = HashMap<Int, UByte>()
                        // Filling schedUnidToOid here must come before the schedule policies and
                        // the cred list, which both read it.
                        val pDbChangeSched: LockPacket = LockDbChange_Sched().let { dbChange ->
                            val hql_criteria = DetachedCriteria.forClass(Sched::class.java)
                            DbFacade.addAccountCriteria(door, hql_criteria)
                            hql_criteria.addOrder(Order.asc(ObjPropertyAuto.Sched.unid.propertyName))
                            val scheds = DbFacade.getExecutableCriteria(hql_criteria, session)
                                .list() as List<Sched>
                            domain2Z9Lock.toLockScheds(scheds, holTypeUnidToIndex, schedUnidToOid, dbChange)
                            if (logger.isDebugEnabled) logger.debug("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}: adding NOC containing $dbChange")
                            LockPacket().apply { content = dbChange }
                        }.apply {
                            contentHashes[this] = contentHash(this, lockId, doorEncryptionKeyRef)
                            (this.content as LockDbChange_Sched).requestId = abs(ThreadLocalRandom.current().nextLong())
                        }

                        // Schedule policies use the oids just assigned to the schedules.
                        val pDbChangeSchedPolicy: LockPacket = LockDbChange_SchedPolicy().let { dbChange ->
                            domain2Z9Lock.toLockSchedPolicies(door, dbFacade, schedUnidToOid, dbChange)
                            if (logger.isDebugEnabled) logger.debug("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}: adding NOC containing $dbChange")
                            LockPacket().apply { content = dbChange }
                        }.apply {
                            contentHashes[this] = contentHash(this, lockId, doorEncryptionKeyRef)
                            (this.content as LockDbChange_SchedPolicy).requestId = abs(ThreadLocalRandom.current().nextLong())
                        }

                        // Consume ranges known for this door; the last one goes into the control's
                        // consume field, and with none the field is left unset.
                        var lockEvtConsumeRangesPriority = nocPayloadTracker.getLockEvtConsumeRanges(door, true)
                        var lockEvtConsumeRangesNonPriority = nocPayloadTracker.getLockEvtConsumeRanges(door, false)

                        // One control for priority events and one for non-priority events, each
                        // asking for a single batch. Controls are not hashed, so they go out on
                        // every download.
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
                            // Creds bound to the door directly, through their holder, or through a
                            // door access privilege that contains the door.
                            val credsWithAccessToDoor = credWithAccessToDoor(door)
                            // One timestamp is used for converting every cred of this door.
                            val quadDateTime = DateTime()
                            logger.info("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}: total creds with access to door: ${credsWithAccessToDoor.size}")
                            credsWithAccessToDoor.forEach { nonMobileCred ->
                                if (logger.isDebugEnabled) logger.debug("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}:  ${CredRef(nonMobileCred)}")
                                try {
                                    val nonMobileLockCred: LockCred = buildLockCred(nonMobileCred, door, quadDateTime, schedUnidToOid, mobileDeviceCtx, session)
                                    // BLE_Z9_LOCK creds are left out of this list; mobile creds
                                    // reach the lock through the LockCredAuthorization built in
                                    // mobileCredsLicensed.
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
                            // For example, 40 convertible creds give pages of 16, 16 and 8, and
                            // the packet carries the first 16; with no creds the page is empty.
                            val lockCredPages = lockCreds.chunked(16) // pages of up to 16 creds; only the first page is sent
                            val firstLockCredPage = lockCredPages.firstOrNull() ?: emptyList()
                            val pDbChangeCred: LockPacket = LockDbChange_Cred().let { dbChange ->
                                dbChange.deleteAllCred = true
                                dbChange.upsertOrDeleteCred = firstLockCredPage.toTypedArray()
                                dbChange.numUpsertOrDeleteCred = firstLockCredPage.size.toUByte()
                                LockPacket().apply { content = dbChange }
                            }.apply {
                                contentHashes[this] = contentHash(this, lockId, doorEncryptionKeyRef)
                                (this.content as LockDbChange_Cred).requestId = abs(ThreadLocalRandom.current().nextLong())
                            }

                            // This is the bundle order, and so the NOC id order: config, holidays,
                            // schedules, policies, priority control, non-priority control, creds.
                            var contentLockPackets = mutableListOf<LockPacket>(
                                pDbChangeConfig, pDbChangeHol, pDbChangeSched, pDbChangeSchedPolicy, pEvtControlPriority, pEvtControlNonPriority
                            )
                            contentLockPackets.add(pDbChangeCred)

                            val bundleExpires = LockDateTime_ToSecond() // really "never expires"
                            // Each content packet travels in its own bundle, with its own header
                            // and NOC id.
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
                                            1
                                        )
                                    },
                                    contentLockPacket
                                )

                                val opaqueContent = toOpaqueContentBase64(bundleLockPackets, door, session)
                                val opaqueNocId = nextNocId()
                                val opaqueNoc = NOCPayload(
                                    toNOCPayloadClassification(contentLockPacket),
                                    lockId,
                                    opaqueNocId,
                                    true,
                                    opaqueContent
                                )

                                // content type 4 is not tracked
                                if (contentLockPacket.content.contentType != LockEvtControl.DISCRIMINATOR) {
                                    // skip content already downloaded by this mobile device
                                    val contentHash = contentHashes.get(contentLockPacket)!!
                                    // The check is made per mobileId. Hashed content that this
                                    // device already downloaded is dropped; new content is
                                    // included and recorded against the device with its hash.
                                    if (nocPayloadTracker.wasAlreadyDownloadedByMobileDevice(contentHash, mobileId)) {
                                        logger.info("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}: id=${opaqueNocId.toULong()} classification=${opaqueNoc.classification}: contentHash=${contentHash} already downloaded: excluding")
                                    } else {
                                        logger.info("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}: id=${opaqueNocId.toULong()} classification=${opaqueNoc.classification}: contentHash=${contentHash} not already downloaded: including")
                                        resultNOCs.add(opaqueNoc)
                                        // Recording happens as the content is added, before the
                                        // reply is written.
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
                    // Per-door failures are logged and the loop moves on; even an unexpected
                    // exception skips only this door.
                    logger.info("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}: $e")
                } catch (e: UnconvertableDomainObjectException) {
                    logger.warn("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}: $e")
                } catch (e: Exception) {
                    logger.warn("${mobileDeviceCtx.logPrefix}nocDownload: ${DoorRef(door)}: $e", e)
                }
            }

            // The delete list and the new NOCs go back in one encrypted reply.
            val resultObject = NOCDownloadResponse(resultDeleteOnMobileDevice, resultNOCs)
            jweJson(resultObject, ctx, mobileDeviceCtx, "nocDownload")

            // Commits whatever was changed in the session, if a transaction was opened.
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

	/**
	 * Door access privileges that include this door, deduplicated and kept in element order.
	 */
	private fun doorAccessPrivGivingAccessToDoor(door: Door): Set<DoorAccessPriv> {
		val result = LinkedHashSet<DoorAccessPriv>()
		for (e in door.doorAccessPrivElements) {
			val doorAccessPriv = e.doorAccessPriv
			result.add(doorAccessPriv)
		}
		return result
	}

	/**
	 * Creds with access to the door come from four sources: direct cred bindings, holder bindings,
	 * and both kinds of binding on door access privileges that contain the door. A LinkedHashSet
	 * keeps first-seen order and lists each cred once.
	 */
	private fun credWithAccessToDoor(door: Door): Set<Cred> {
		val result = LinkedHashSet<Cred>()
		for (pb in door.credPrivBindings) {
			val cred = pb.cred
			if (cred != null)
				result.add(cred)
		}
		for (pb in door.credHolderPrivBindings) {
			val credHolder = pb.credHolder
			if (credHolder != null)
				for (cred in credHolder.creds)
					result.add(cred!!)
		}
		for (doorAccessPriv in doorAccessPrivGivingAccessToDoor(door)) {
			for (pb in doorAccessPriv.credPrivBindings) {
				val cred = pb.cred
				if (cred != null)
					result.add(cred)
			}
			for (pb in doorAccessPriv.credHolderPrivBindings) {
				val credHolder = pb.credHolder
				if (credHolder != null)
					for (cred in credHolder.creds)
						result.add(cred!!)
			}
		}
		return result
	}

	/**
	 * Maps the packet content type to the NOC classification, splitting event controls by
	 * priority; any other type, such as an event batch, throws.
	 */
	private fun toNOCPayloadClassification(p: LockPacket): NOCPayloadClassification {
		return when (p.content.contentType) {
			LockPublicKeyExchange.DISCRIMINATOR -> NOCPayloadClassification.PUBLIC_KEY_EXCHANGE
			LockDbChange_Config.DISCRIMINATOR -> NOCPayloadClassification.DB_CHANGE_CONFIG
			LockDbChange_Cred.DISCRIMINATOR -> NOCPayloadClassification.DB_CHANGE_CRED
			LockDbChange_Hol.DISCRIMINATOR -> NOCPayloadClassification.DB_CHANGE_HOL
			LockDbChange_Sched.DISCRIMINATOR -> NOCPayloadClassification.DB_CHANGE_SCHED
			LockDbChange_SchedPolicy.DISCRIMINATOR -> NOCPayloadClassification.DB_CHANGE_SCHED_POLICY
			LockEvtControl.DISCRIMINATOR -> if ((p.content as LockEvtControl).priority) NOCPayloadClassification.EVT_CONTROL_PRIORITY else NOCPayloadClassification.EVT_CONTROL_NON_PRIORITY
			else -> throw Exception("Unexpected LockPacket.content.contentType: ${p.content.contentType}")
		}
	}

	// SHA-256 over the lock id, the serialized packet and the key identifier
	private fun contentHash(p: LockPacket, lockId: ULong, encryptionKeyRef: EncryptionKeyRef): String {
		val bufLen = MAX_PROTOCOL_SERIALIZED_LEN
		val buf = ByteArray(bufLen.toInt())
		val serializer = BasicSerializer(buf, 0, bufLen)
		// The lock id comes first, so the same packet bound for two locks hashes differently.
		serializer.writeULong(lockId)
		p.serialize(serializer)
		serializer.flush()
		// Only the bytes written count, and flush must come before curPos is read.
		val serialized = buf.sliceArray(0..<serializer.curPos)
		// The key identifier is a new UUID at each pairing, so after re-pairing every hash changes
		// and all content is sent again.
		val keyIdentifierBytes = encryptionKeyRef.keyIdentifier!!.toByteArray()
		val serializedWithKeyIdentifier = serialized + keyIdentifierBytes
		val hash = MessageDigest.getInstance("SHA-256").digest(serializedWithKeyIdentifier)
		// Standard base 64 of the 32-byte SHA-256 digest, which is 44 characters with padding.
		return Base64().encodeToString(hash)
	}

	/**
	 * Tells the device which stored NOCs to upload: the reply lists every id the device reported,
	 * with an empty delete list.
	 */
	private fun nocUploadAvailable(ctx: Context) {
		var logPrefix = ""
		val mobileIdStr = ctx.formParam("mobileId") ?: throw BadRequestException("Missing form parameter: mobileId")
		val jweContent = ctx.formParam("jweContent") ?: throw BadRequestException("Missing form parameter: jweContent")
		if(logger.isDebugEnabled)
			logger.debug("post: ${ctx.path()}")
		val session = dbFacade.openSession()
		try {
			val mobileDeviceCtx = loadMobileDeviceContext(mobileIdStr, session!!, "nocUploadAvailable")
			logPrefix = mobileDeviceCtx.logPrefix
			val parsedNOCUploadAvailableRequest = decryptAndParseJson(mobileDeviceCtx, jweContent, "nocUploadAvailable", NOCUploadAvailableRequest::class.java)

			///////////////////////////////////////////////////////////
			///// NOT YET IMPLEMENTED: Delete some of these NOCs from the mobile device, else those that are on the mobile that aren't in this list will be uploaded.
			///////////////////////////////////////////////////////////

			val nocIdsToDelete = mutableListOf<ULong>()
			val nocIdsToUpload = mutableListOf<ULong>()
			for (nocId in parsedNOCUploadAvailableRequest.onMobileDevice)
				nocIdsToUpload.add(nocId)
			val resultObject = NOCUploadAvailableResponse(nocIdsToDelete, nocIdsToUpload)
			jweJson(resultObject, ctx, mobileDeviceCtx, "nocUploadAvailable")
			DbFacade.flushAndCommitIfTransactionActive(session)
		}
		catch(e: HttpStatusCodeException) {
			logger.warn("${logPrefix}nocUploadAvailable: $e")
			throw e
		}
		catch(e: Exception) {
			logger.error("${logPrefix}nocUploadAvailable: $e", e)
			throw e
		}
		finally {
			dbFacade.closeSession(session)
		}
	}

	/**
	 * Processes NOCs the device carried back from locks and answers with their ids for deletion.
	 * Opaque content is decrypted with the lock key and must come from that lock; its event
	 * batches are saved and the upload is recorded. Transparent content from the lock carries the
	 * pairing key exchange, and transparent content from the device carries event batches.
	 */
	private fun nocUpload(ctx: Context) {
		var logPrefix = ""
		val mobileIdStr = ctx.formParam("mobileId") ?: throw BadRequestException("Missing form parameter: mobileId")
		val jweContent = ctx.formParam("jweContent") ?: throw BadRequestException("Missing form parameter: jweContent")
		if(logger.isDebugEnabled)
			logger.debug("post: ${ctx.path()}")
		val session: Session = dbFacade.openSession()
		try {
			val mobileDeviceCtx = loadMobileDeviceContext(mobileIdStr, session, "nocUpload")
			logPrefix = mobileDeviceCtx.logPrefix
			val mobileDevice = mobileDeviceCtx.mobileDevice
			val mobileId = mobileDeviceCtx.mobileId
			val parsedNOCUploadRequest = decryptAndParseJson(mobileDeviceCtx, jweContent, "nocUpload", NOCUploadRequest::class.java)

			val nocIdsToDelete = mutableListOf<ULong>() // These NOCs will be pruned from the mobile
			for (p in parsedNOCUploadRequest.upload) {
				// Lock ids map to doors by unsigned decimal externalId, the inverse of getLockId,
				// so 18446744073709551615 stays 18446744073709551615 rather than -1.
				val externalId = java.lang.Long.toUnsignedString(p.lockId.toLong())
				// Only lock-platform doors are looked up. An unknown lock is only logged, and its
				// NOC is still listed for deletion.
				val door = DbFacade.findDevByExternalId(session, externalId, DevPlatform.Z9_LOCK, DevType.DOOR) as Door?
				if(door == null) {
					logger.warn("${mobileDeviceCtx.logPrefix}nocUpload: Door not found with externalId=$externalId")
				}
				else {
					if(p.opaque) {
						val opaqueContentEncryptedBase64 = p.content
						// Opaque content that cannot be decoded is logged and treated as empty, so
						// the payload is dropped without failing the request.
						val lockPackets: List<LockPacket> = try {
							fromOpaqueContentBase64(opaqueContentEncryptedBase64, door, session)
						}
						catch(e: Exception) {
							logger.warn("${mobileDeviceCtx.logPrefix}Offending content from ${DoorRef(door)}: $opaqueContentEncryptedBase64")
							logger.warn("${mobileDeviceCtx.logPrefix}Unable to decode/decrypt opaque content from ${DoorRef(door)}: $e", e)
							emptyList<LockPacket>()
						}
						if(lockPackets.isNotEmpty()) {
							if(logger.isDebugEnabled)
								logger.debug("${mobileDeviceCtx.logPrefix}nocUpload: opaque: door=${DoorRef(door)} lockPackets=$lockPackets")
							// The first packet is always the bundle header; content starts at
							// index 1.
							val lockBundleHeader = lockPackets[0].content as LockBundleHeader
							// Opaque content must come from a lock whose id equals the payload's
							// lock id; anything else is only logged, and is neither processed nor
							// recorded.
							if(lockBundleHeader.origin != LockIdentificationType.LOCK)
								logger.warn("${mobileDeviceCtx.logPrefix}Unexpected LockBundleHeader.origin=${lockBundleHeader.origin} from ${DoorRef(door)}")
							else if(lockBundleHeader.originId != p.lockId)
								logger.warn("${mobileDeviceCtx.logPrefix}Unexpected LockBundleHeader.originId=${lockBundleHeader.originId}, NOCPayload.lockId=${p.lockId} from ${DoorRef(door)}")
							else {
								for (i in 1..<lockPackets.size) {
									val lockPacket = lockPackets[i]
									if (lockPacket.content.contentType == LockEvtBatch.DISCRIMINATOR) {
										val content = lockPacket.content as LockEvtBatch
										onLockEvtBatch(content, door, session)
									}
								}
								// Recorded in the tracker only after the origin checks have
								// passed.
								nocPayloadTracker.uploadedByMobileDevice(mobileDevice, p, lockPackets, door, session)
							}
						}
					} // if opaque
					else {
						// Transparent content is not encrypted by the lock, so its origin is checked against the payload
						val transparentContentBase64 = p.content
						// Unlike opaque content, transparent content that cannot be parsed fails
						// the whole request with 400, so no deletions are answered.
						val lockPackets: List<LockPacket> = try {
							fromTransparentContentBase64(transparentContentBase64)
						}
						catch(e: Exception) {
							logger.warn("${mobileDeviceCtx.logPrefix}Offending content from ${DoorRef(door)}: $transparentContentBase64")
							throw BadRequestException("Unable to parse content from ${DoorRef(door)}: ${e.message}", e)
						}
						val lockBundleHeader = lockPackets[0].content as LockBundleHeader
						when (lockBundleHeader.origin) {
							// From the lock: only LockPublicKeyExchange is acted on, and the
							// origin id must be this payload's lock id.
							LockIdentificationType.LOCK -> {
								if (lockBundleHeader.originId != p.lockId) throw BadRequestException("Unexpected LockBundleHeader.originId=${lockBundleHeader.originId}, LockBundleHeader.origin=${lockBundleHeader.origin}, NOCPayload.lockId=${p.lockId}")
								for (i in 1..<lockPackets.size) {
									val lockPacket = lockPackets[i]
									if (lockPacket.content.contentType == LockPublicKeyExchange.DISCRIMINATOR) {
										val content = lockPacket.content as LockPublicKeyExchange
										// The device is passed on so that the DOOR_PAIRED event
										// names its holder and cred.
										onLockPublicKeyExchange(content, door, session, mobileDeviceCtx.mobileDevice)
									} else
										logger.warn("${mobileDeviceCtx.logPrefix}Ignoring unexpected LockPacket.content.contentType=${lockPacket.content.contentType} from LockBundleHeader.origin=${lockBundleHeader.origin}")
								}
							}

							LockIdentificationType.MOBILE -> {
								// From the mobile: the origin id must be this device's own
								// mobileId.
								if (lockBundleHeader.originId != mobileId) throw BadRequestException("Unexpected LockBundleHeader.originId=${lockBundleHeader.originId}, LockBundleHeader.origin=${lockBundleHeader.origin}, NOCPayload.lockId=${p.lockId}")
								logger.info("${mobileDeviceCtx.logPrefix}nocUpload: ACCEPT_LOCK_EVT_BATCH_FROM_MOBILE_ORIGIN=true: LockBundleHeader.origin=${lockBundleHeader.origin}, LockBundleHeader.originId=${lockBundleHeader.originId}, NOCPayload.lockId=${p.lockId}")
								for (i in 1..<lockPackets.size) {
									val lockPacket = lockPackets[i]
									if (lockPacket.content.contentType == LockEvtBatch.DISCRIMINATOR) {
										val content = lockPacket.content as LockEvtBatch
										onLockEvtBatch(content, door, session)
									} else
										logger.warn("${mobileDeviceCtx.logPrefix}Ignoring unexpected LockPacket.content.contentType=${lockPacket.content.contentType} from LockBundleHeader.origin=${lockBundleHeader.origin}")
								}
							}

							else -> throw BadRequestException("Unexpected LockBundleHeader.origin=${lockBundleHeader.origin}")
						}
					} // ! if opaque
				} // if door known
				// Every payload that gets this far, processed or not, is listed for deletion from
				// the device.
				nocIdsToDelete.add(p.nocId)
			} // for upl iter
			val resultObject = NOCUploadResponse(nocIdsToDelete)
			jweJson(resultObject, ctx, mobileDeviceCtx, "nocUpload")
			DbFacade.flushAndCommitIfTransactionActive(session)
		}
		catch(e: HttpStatusCodeException) {
			logger.warn("${logPrefix}nocUpload: $e")
			throw e
		}
		catch(e: Exception) {
			logger.error("${logPrefix}nocUpload: $e", e)
			throw e
		}
		finally {
			dbFacade.closeSession(session)
		}
	}

    /**
     * Stores the push token from the encrypted body on the device, and confirms with the mobileId
     * as an unsigned decimal string, so 18446744073709551615 is answered as itself and not as -1.
     */
    private fun setPushToken(ctx: Context) {
        var logPrefix = ""
        val mobileIdStr = ctx.formParam("mobileId") ?: throw BadRequestException("Missing form parameter: mobileId")
        val jweContent = ctx.formParam("jweContent") ?: throw BadRequestException("Missing form parameter: jweContent")

        if (logger.isDebugEnabled) {
            logger.debug("post: " + ctx.path())
        }

        val session = dbFacade.openSession()
        try {
            val mobileDeviceCtx = loadMobileDeviceContext(mobileIdStr, session, "setPushToken")
            logPrefix = mobileDeviceCtx.logPrefix
            val mobileDevice = mobileDeviceCtx.mobileDevice

            val request = decryptAndParseJson(mobileDeviceCtx, jweContent, "setPushToken", SetPushTokenRequest::class.java)

            // A transaction is opened here because the device entity is updated directly.
            DbFacade.beginTransactionIfNotActive(session)

            mobileDevice.pushToken = request.pushToken
            session.update(mobileDevice)

            logger.info(logPrefix + "setPushToken: updated push token (length=" + request.pushToken.length + ")")
            val resultObject = SetPushTokenResponse(true, java.lang.Long.toUnsignedString(mobileDeviceCtx.mobileId.toLong()))

            jweJson(resultObject, ctx, mobileDeviceCtx, "setPushToken")
            DbFacade.flushAndCommitIfTransactionActive(session)

        } catch (e: HttpStatusCodeException) {
            logger.warn(logPrefix + "setPushToken: " + e)
            throw e
        } catch (e: Exception) {
            logger.error(logPrefix + "setPushToken: " + e, e)
            throw e
        } finally {
            dbFacade.closeSession(session)
        }
    }


    /**
     * Saves each event of the batch separately, so one bad event is logged and the rest still go
     * in. Afterwards the batch time is stored for the door and its state recomputed, which shows a
     * paired door as ONLINE.
     */
    private fun onLockEvtBatch(lockEvtBatch: LockEvtBatch, door: Door, session: Session) {

        if (logger.isDebugEnabled) {
            logger.debug("onLockEvtBatch: " + DoorRef(door) + ", evtCount=" + lockEvtBatch.evtCount)
        }

        // The count is read as unsigned, so a count byte of 0xC8 gives 200 and not -56.
        val evtCount = lockEvtBatch.evtCount.toInt() and 0xFF
        for (i in 0 until evtCount) {
            val lockEvt = lockEvtBatch.evt[i]

            try {
                onLockEvtBatch_SingleEvt(lockEvt, door, session)
            } catch (e: Exception) {
                logger.warn(logPrefix(door) + "onLockEvtBatch_SingleEvt failed for " + lockEvt + ": " + e)
            }
        }

        // getOrCreate gives a fresh entry for a door seen for the first time, and put writes it
        // back to the cache.
        val doorState = doorStatesBackingStore.getOrCreate(door)
        doorState.lastEvtBatch = System.currentTimeMillis()
        doorStatesBackingStore.put(doorState)

        updateDoorDevState(door, session)
    }

    /**
     * Turns one lock event into an Evt on the door: code, hardware time and modifiers, then
     * content such as a cred, battery level, software version or unknown cred number, then a
     * refined denial reason. Finally it saves the event unless an equal one exists. Saved events
     * may also update the door's battery and version aspects.
     */
    private fun onLockEvtBatch_SingleEvt(lockEvt: LockEvt, door: Door, session: Session) {
        val logPrefix = (if (door.physicalParent == null) "" else DriverBase.logPrefix(door.physicalParent)) + "onEvtBatch_SingleEvt: " + DoorRef(door) + ": "

        if (logger.isDebugEnabled) {
            logger.debug(logPrefix + "evtCode=" + lockEvt.evtCode + ", dateTime=" + lockEvt.dateTime)
        }

        // An event code with no domain equivalent is logged and dropped.
        val evtCodeAndSubCode = domain2Z9Lock.fromLockEvtCode(lockEvt.evtCode)
        if (evtCodeAndSubCode == null) {
            logger.warn(logPrefix + "Unable to convert LockEvtCode: " + lockEvt.evtCode)
            return
        }

        val evtBuilder = EvtBuilder(evtCodeAndSubCode)

        evtBuilder.dev(door)

        // The door's time zone is used only in the log lines below; the lock time itself is read
        // as UTC.
        var timeZone = domain2Z9Lock.getTimeZone(door)
        if (timeZone == null) {
            timeZone = DateTimeZone.getDefault().id
        }
        val timeZoneObj = DateTimeZone.forID(timeZone)
        val now = DateTime()

        var hwDateTime: DateTime?
        if ((lockEvt.dateTime.year.toInt() and 0xFFFF) == 0) {
            // A zero year means the lock time is not usable, so the current time is used instead
            logger.warn(logPrefix + "LockEvt.dateTime=" + lockEvt.dateTime + ", timeZone=" + timeZoneObj + ", setting INACCURATE_HW_TIME and using current time.")
            hwDateTime = now
            evtBuilder.hwDateTime(hwDateTime)
            evtBuilder.evtModifier(EvtModifier.INACCURATE_HW_TIME)

        } else {
            // Lock times are converted as UTC; a time that EvtBuilder judges inaccurate is
            // replaced by now and marked INACCURATE_HW_TIME.
            hwDateTime = domain2Z9Lock.toDateTime(lockEvt.dateTime, DateTimeZone.UTC)
            if (EvtBuilder.isInaccurateHwTime(hwDateTime)) {
                logger.warn(logPrefix + "LockEvt.dateTime=" + lockEvt.dateTime + ", timeZone=" + timeZoneObj + ", hwDateTime would be " + hwDateTime + ", setting INACCURATE_HW_TIME and using current time.")
                hwDateTime = now
                evtBuilder.hwDateTime(hwDateTime)
                evtBuilder.evtModifier(EvtModifier.INACCURATE_HW_TIME)
            } else {
                evtBuilder.hwDateTime(hwDateTime)
            }
        }

        val modifiers = lockEvt.modifiers
        if (modifiers.priority) {
            // A set priority flag gives priority 0, otherwise 1.
            evtBuilder.priority(0)
        } else {
            evtBuilder.priority(1)
        }
        if (modifiers.usedCard) {
            evtBuilder.evtModifier(EvtModifier.USED_CARD)
        }
        if (modifiers.usedPin) {
            evtBuilder.evtModifier(EvtModifier.USED_PIN)
        }
        if (modifiers.emergency) {
            evtBuilder.evtModifier(EvtModifier.EMERGENCY)
        }
        if (modifiers.doublePresentation) {
            evtBuilder.evtModifier_CredPresentation(CredPresentation.DOUBLE)
        }

        // Filled from the content below and used after saving to update the door's aspects.
        var batteryLevel: UShort? = null
        var softwareVersionStr: String? = null
        var cred: Cred? = null

        if (lockEvt.content.contentType == LockEvtContent_CredUnid.DISCRIMINATOR) {
            val content = lockEvt.content as LockEvtContent_CredUnid
            // A cred unid of 0 means no cred; otherwise the cred is looked up by unid and attached
            // together with its holder.
            if (content.credUnid.toLong() != 0L) {
                cred = session.get(Cred::class.java, content.credUnid.toInt())

                if (cred != null) {
                    // An account mismatch is only logged; the cred is still attached.
                    if (door.account != null && cred.account != null && cred.account.getUnid() != door.account.getUnid()) {
                        logger.warn(logPrefix + "Cred.account.unid=" + cred.account.getUnid() + " does not match Door.account.unid=" + door.account.getUnid())
                    }
                    evtBuilder.credAndCredHolder(cred)
                } else {
                    logger.warn(logPrefix + "no Cred found for unid=" + content.credUnid)
                }
            }
        } else if (lockEvt.content.contentType == LockEvtContent_SchedOid.DISCRIMINATOR) {
            val content = lockEvt.content as LockEvtContent_SchedOid
            logger.warn(logPrefix + "TODO: LockEvtContent_SchedOid, schedOid=" + content.schedOid)
        } else if (lockEvt.content.contentType == LockEvtContent_BatteryLevel.DISCRIMINATOR) {
            val content = lockEvt.content as LockEvtContent_BatteryLevel
            // The battery level goes into the raw value now, and into the BATTERY_LEVEL aspect
            // after saving.
            batteryLevel = content.batteryLevel

            logger.info(logPrefix + "LockEvtContent_BatteryLevel, batteryLevel=" + batteryLevel)
            evtBuilder.rawValue(BigDecimal.valueOf(batteryLevel.toLong()))

        } else if (lockEvt.content.contentType == LockEvtContent_SoftwareVersion.DISCRIMINATOR) {
            val content = lockEvt.content as LockEvtContent_SoftwareVersion
            softwareVersionStr = toVersionStr(content.versionNumber)

            logger.info(logPrefix + "LockEvtContent_SoftwareVersion, version=" + softwareVersionStr)
            evtBuilder.data(softwareVersionStr)

        } else if (lockEvt.content.contentType == LockEvtContent_UnknownCred.DISCRIMINATOR) {
            val content = lockEvt.content as LockEvtContent_UnknownCred

            if (lockEvt.evtCode == LockEvtCode.DOOR_ACCESS_DENIED_UNKNOWN_CRED_NUM) {
                // A cred number that converts becomes the event's cred reference. Otherwise its
                // raw bits are stored as a binary string and the sub-code switches to the
                // unknown-format variant.
                val credNum = domain2Z9Lock.toBigInteger(content)
                if (credNum != null) {
                    evtBuilder.evtCredRef(EvtCredRef(credNum))
                } else {
                    evtBuilder.data(domain2Z9Lock.toBitBuffer(content).toBinaryString())
                    evtBuilder.evtCodeAndSubCode(EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_UNKNOWN_CRED_NUM_FORMAT)
                }
            } else {
                logger.warn(logPrefix + "LockEvtCode=" + lockEvt.evtCode + " with LockEvtContent_UnknownCred, but not DOOR_ACCESS_DENIED_UNKNOWN_CRED_NUM, evtCode=" + lockEvt.evtCode + ", ignoring content")
            }
        } else if (setOf(LockEvtCode.STARTUP,
                        LockEvtCode.BATTERY_OK, LockEvtCode.BATTERY_LOW, LockEvtCode.BATTERY_CRITICAL, LockEvtCode.BATTERY_FAIL, LockEvtCode.BATTERY_LEVEL).contains(lockEvt.evtCode)) {
            // These codes normally carry content; without it only a warning is logged, and the
            // event is still saved.
            logger.warn(logPrefix + "contentType=" + lockEvt.content.contentType + ", evtCode=" + lockEvt.evtCode + ": expected LockEvtContent")
        }

        // For a plain DOOR_ACCESS_DENIED with a known cred, the access rules are evaluated again
        // at the event time to pick a sub-code from the first denial reason. hwDateTime is
        // non-null here because both time branches set it.
        if (evtBuilder.evt.evtCodeAndSubCode == EvtCodeAndSubCode.DOOR_ACCESS_DENIED && cred != null) {
            // Add a more specific EvtCode/EvtSubCode if one is available
            val effectiveDoorAccessRestrictions = DerivedDoorAccessRestrictions()
            val accessDeniedReasonList = ArrayList<AccessDeniedReason>()
            if (!DoorAccessTransaction.computeDerivedDoorAccessRestrictions(cred, door, effectiveDoorAccessRestrictions, hwDateTime!!, DerivedDoorAccessRestrictions.EffectiveExpiresApplication.ALL, accessDeniedReasonList)) {
                logger.info(logPrefix + "computeDerivedDoorAccessRestrictions returned false")

                val accessDeniedReason = accessDeniedReasonList[0]
                val evtSubCode = AccessDeniedReason.toEvtSubCode(accessDeniedReason)
                logger.info(logPrefix + DoorRef(door) + " " + CredRef(cred) + " accessDeniedReason: " + accessDeniedReason + " evtSubCode: " + evtSubCode)
                if (evtSubCode != null) {
                    evtBuilder.evtCodeAndSubCode(EvtCodeAndSubCode.forEvtCodeAndSubCode(EvtCode.DOOR_ACCESS_DENIED, evtSubCode))
                }

            } else {
                logger.info(logPrefix + "computeDerivedDoorAccessRestrictions returned true")
            }
        }

        try {
            var isDuplicate = false
            // An event equal to a stored one is skipped, so a batch uploaded twice does not create
            // duplicate events.
            val existingEvt = DbFacade.findDuplicateEvt(session, evtBuilder.evt)
            if (existingEvt != null) {
                isDuplicate = true
                if (logger.isDebugEnabled) {
                    logger.debug(logPrefix + "Duplicate Evt (skipping):  " + Logging.evtToString(evtBuilder.evt))
                    logger.debug(logPrefix + "Duplicate of existing Evt: " + Logging.evtToString(existingEvt))
                }
            } else {
                if (logger.isDebugEnabled) {
                    logger.debug(logPrefix + "no duplicate found for Evt: " + Logging.evtToString(evtBuilder.evt))
                }
            }
            if (!isDuplicate) {
                // Aspects change only when saveEvt returns an event, and the battery state is
                // derived from the saved event's code.
                val evt = dbFacade.saveEvt(logPrefix, session, evtBuilder)
                if (evt != null) {
                    val batteryState = DbFacade.evtCodeToBatteryState(evt.evtCode)
                    if (softwareVersionStr != null || batteryLevel != null || batteryState != null) {
                        val softwareVersionDevState: DataDelta? = if (softwareVersionStr != null) DataDelta(DevAspect.SOFTWARE_VERSION, softwareVersionStr) else null
                        val batteryLevelDevState: CookedValueDelta? = if (batteryLevel != null) CookedValueDelta(DevAspect.BATTERY_LEVEL, BigDecimal.valueOf(batteryLevel.toLong())) else null
                        val batteryStateDevState: BatteryStateDelta? = if (batteryState != null) BatteryStateDelta(batteryState) else null
                        dbFacade.changeDevAspectState(logPrefix, session, door, softwareVersionDevState, batteryLevelDevState, batteryStateDevState)
                    }
                }
            }

        } catch (ex: Exception) {
            // The offending event is logged and the exception rethrown to onLockEvtBatch, which
            // logs it and goes on with the next event.
            logger.warn(logPrefix + "Offending Evt: " + Logging.evtToString(evtBuilder.evt))
            throw ex
        }

    }

    /**
     * Pairs an unpaired door with the key a lock sent. It stores the lock public key and a DB ref
     * under a new UUID, points the door config at the ref, resets the door's batch time and
     * updates its state. It then saves a DOOR_PAIRED event. A door that already has a ref is left
     * alone.
     */
    private fun onLockPublicKeyExchange(
        lockPublicKeyExchange: LockPublicKeyExchange,
        door: Door,
        session: Session,
        mobileDevice: MobileDevice?
    ) {
        logger.info("${logPrefix(door)}onLockPublicKeyExchange: ${DoorRef(door)}, numPublicKeyBytes=${lockPublicKeyExchange.numPublicKeyBytes}")

        if (door.doorConfig.encryptionKeyRef != null) {
            logger.warn("${logPrefix(door)}onLockPublicKeyExchange: ${DoorRef(door)}: already has encryptionKeyRef, ignoring")
            return
        } else {
            logger.info("${logPrefix(door)}onLockPublicKeyExchange: ${DoorRef(door)}: unpaired (no encryptionKeyRef yet), proceeding")
        }

        // A fresh UUID for each pairing; it also feeds contentHash, so content tracked under an
        // older key is sent again.
        val keyIdentifier = UUID.randomUUID().toString()


        // The lock's key bytes are decoded here, and the key is stored in its encoded form.
        val lockPublicKey = z9LockCrypto!!.decodePublicKey(lockPublicKeyExchange.publicKeyBytes.toByteArray())

        DbFacade.beginTransactionIfNotActive(session)

        val encryptionKey = EncryptionKey()
        encryptionKey.algorithm = "PUBLIC_EC"
        encryptionKey.keyIdentifier = keyIdentifier
        encryptionKey.size = 256
        encryptionKey.bytes = lockPublicKey.encoded
        encryptionKey.account = door.account
        session.save(encryptionKey)

        logger.info("${logPrefix(door)}onLockPublicKeyExchange: ${DoorRef(door)}: saved ${z9.xml.EncryptionKeyRef(encryptionKey)}")


        val encryptionKeyRef = EncryptionKeyRef()
        encryptionKeyRef.algorithm = "PUBLIC_EC"
        encryptionKeyRef.keyIdentifier = keyIdentifier
        encryptionKeyRef.size = 256
        // keystoreIdentifier DB marks the key as stored in the database; doorForgetInternal and
        // registerMobileDevice delete the EncryptionKey only for such refs.
        encryptionKeyRef.keystoreIdentifier = "DB"
        encryptionKeyRef.account = door.account
        session.save(encryptionKeyRef)

        logger.info("${logPrefix(door)}onLockPublicKeyExchange: ${DoorRef(door)}: saved ${EncryptionKeyRefRef(encryptionKeyRef)}")

        logger.info("${logPrefix(door)}onLockPublicKeyExchange: ${DoorRef(door)}: updating Door to reference ${EncryptionKeyRefRef(encryptionKeyRef)}")
        door.doorConfig.encryptionKeyRef = encryptionKeyRef

        val doorState = doorStatesBackingStore.getOrCreate(door)
        // With no batch time, updateDoorDevState reports the newly paired door as PAIRED but
        // OFFLINE until its first event batch arrives.
        doorState.lastEvtBatch = null
        doorStatesBackingStore.put(doorState)

        updateDoorDevState(door, session)

        // save the DOOR_PAIRED Evt
        val b = EvtBuilder()
            .dev(door)
            .evtCode(EvtCode.DOOR_PAIRED)
        applyMobileDeviceCredAndCredHolderToEvt(b, mobileDevice, door, session)
        dbFacade.saveEvt(logPrefix(door), session, b)

        // The door is updated last, after the key, the ref and the event have been saved.
        session.update(door)
    }

    /**
     * Attributes a pairing or unpairing event to someone behind the device. Among the device's
     * holders on the door's account, the best candidate by selectPairEvtCredHolderCandidate is
     * used, with its lock cred if it has one. Without a device or a matching holder, the event
     * stays unattributed.
     */
    private fun applyMobileDeviceCredAndCredHolderToEvt(
        b: EvtBuilder,
        mobileDevice: MobileDevice?,
        door: Door,
        session: Session
    ) {
        if (mobileDevice == null) {
            return
        }

        val doorAccountUnid = door.account?.unid

        val candidates = mutableListOf<PairEvtCredHolderCandidate>()
        for (credHolderPhone in mobileDevice.credHolderPhones) {

            val credHolder = credHolderPhone.credHolder ?: continue
            val credHolderAccountUnid = credHolder.account?.unid

            // Holder and door both need an account and the two must be equal, so a door or holder
            // without one never matches.
            if ((credHolderAccountUnid == null) || (doorAccountUnid == null) || (credHolderAccountUnid != doorAccountUnid)) {
                logger.warn("${logPrefix(door)}applyMobileDeviceCredAndCredHolderToEvt: ${CredHolderRef(credHolder)} account does not match ${DoorRef(door)} account, skipping")
                continue
            }

            val creds = credHolder.creds ?: listOf()
            val z9LockCreds = creds.filter { isZ9LockCred(it) }

            // An administrator lock cred is preferred, then the first lock cred; a holder with
            // neither is still a candidate, without a cred.
            val adminCred = z9LockCreds.firstOrNull { NullSafe.equals(AccessTransaction.getDoorAccessModifiers(it).administrator, true) }
            val cred = adminCred ?: z9LockCreds.firstOrNull() // prefer an admin cred
            candidates.add(PairEvtCredHolderCandidate(credHolder, cred, adminCred != null))
        }

        val best = selectPairEvtCredHolderCandidate(candidates) ?: return

        val cred = best.z9LockCred
        if (cred != null) {
            // With a cred the event gets both cred and holder, otherwise the holder alone.
            b.credAndCredHolder(cred)
        } else {
            b.credHolder(best.credHolder)
        }
    }

    /**
     * Parses the id as unsigned and queries its signed bit pattern. A non-numeric id throws
     * NumberFormatException, and two rows with the id make uniqueResult throw.
     */
    private fun findMobileDevice(mobileId: String, session: Session): MobileDevice? {
        return session.createCriteria(MobileDevice::class.java)
            .add(Restrictions.eq(ObjPropertyAuto.MobileDevice.mobileId.propertyName, mobileId.toULong().toLong()))
            .uniqueResult() as MobileDevice?
    }

    /**
     * An unknown device becomes 404.
     */
    private fun loadMobileDevice(mobileId: String, session: Session): MobileDevice {
        val mobileDevice = findMobileDevice(mobileId, session)
        if (mobileDevice == null) {
            logger.warn("MobileDevice not found with mobileId=$mobileId")
            throw NotFoundException()
        }
        return mobileDevice
    }

    /**
     * Looks up the server's private key under mykey on each call; any failure goes through
     * rethrow.
     */
    private fun loadOurPrivateKey(): ECPrivateKey {

        try {
            val keystoreKeyLookup = this.keystoreKeyLookup ?: throw Exception("No KeystoreLookup")

            val ourPrivateKey = keystoreKeyLookup.lookupPrivateKey(null, "mykey")
                ?: throw Exception("Unable to get (our) private key")

            return ourPrivateKey as ECPrivateKey
        } catch (t: Throwable) {
            throw rethrow(t)
        }
    }

    /**
     * Loads the device key and checks that it has the form registerMobileDevice stores: algorithm
     * PUBLIC_EC_secp256r1, size ENCRYPTION_KEY_SIZE and a MOBILE_DEVICE_ key identifier. A failed
     * check gives 400. The bytes are then parsed as an X.509-encoded EC public key.
     */
    private fun loadMobileDevicePublicKey(mobileDevice: MobileDevice, session: Session): ECPublicKey {
        try {
            if (mobileDevice.publicKey == null) {
                throw BadRequestException("No publicKey for MobileDevice")
            }

            // A ref whose EncryptionKey cannot be found throws a plain exception, not a 400.
            val mobileDeviceEncryptionKey = dbFacade.loadEncryptionKey(session, mobileDevice.publicKey)
                ?: throw Exception("EncryptionKey not found")

            if (mobileDeviceEncryptionKey.algorithm != "PUBLIC_EC_secp256r1")
                throw BadRequestException("Missing or incorrect algorithm for publicKey")

            val size = mobileDeviceEncryptionKey.size
            if ((size == null) || (size != ENCRYPTION_KEY_SIZE))
                throw BadRequestException("Missing or incorrect size for publicKey")

            if (mobileDeviceEncryptionKey.keyIdentifier == null)
                throw BadRequestException("Missing keyIdentifier for publicKey")

            if (!mobileDeviceEncryptionKey.keyIdentifier.startsWith("MOBILE_DEVICE_"))
                throw BadRequestException("Incorrect keyIdentifier prefix for publicKey")

            val mobileDevicePublicKeyBytes = mobileDeviceEncryptionKey.bytes


            return try {
                val ks = X509EncodedKeySpec(mobileDevicePublicKeyBytes)
                val kf = KeyFactory.getInstance("EC")
                kf.generatePublic(ks) as ECPublicKey
            } catch (e: Exception) {
                throw BadRequestException("Unable to generate public key from bytes: $e")
            }

        } catch (t: Throwable) {
            throw rethrow(t)
        }
    }

    /**
     * Serializes the objects, encrypts them with the lock's secret key and returns base 64. Any
     * key or encryption failure becomes SkipDomainObjectException, so callers skip that door.
     * Without z9LockCrypto the plaintext is returned encoded as it is.
     */
    private fun toOpaqueContentBase64(
        opaqueContentObjects: List<ProtocolSerializable>,
        door: Door,
        session: Session
    ): String {
        try {
            // The buffer is fixed at MAX_PROTOCOL_SERIALIZED_LEN (1247) bytes, so all objects
            // together must serialize within that limit.
            val tmpBytes = ByteArray(MAX_PROTOCOL_SERIALIZED_LEN)
            val tmpBytesSerializer = BasicSerializer(tmpBytes, 0, MAX_PROTOCOL_SERIALIZED_LEN)
            for (o in opaqueContentObjects) {
                o.serialize(tmpBytesSerializer)
            }
            tmpBytesSerializer.flush()
            // Call flush before reading curPos. Only the first curPos bytes are content, so 120
            // bytes written gives a 120-byte array and not 1247.
            val opaqueContentUnencrypted = tmpBytes.sliceArray(0 until tmpBytesSerializer.curPos)
            val opaqueContentEncrypted: ByteArray?;
            if (z9LockCrypto != null) {
                try {
                    // The lock key is resolved from the door, the database and the identity config
                    // on each call.
                    val lockSecretKey = z9LockCrypto.getLockSecretKey(door, dbFacade, session, identityConfig)

                    opaqueContentEncrypted = z9LockCrypto.encrypt(opaqueContentUnencrypted, lockSecretKey)


                    if (VERIFY_Z9_LOCK_ENCRYPTION_BY_DECRYPTING) {
                        val opaqueContentDecrypted = z9LockCrypto.decrypt(opaqueContentEncrypted, lockSecretKey)
                        if (!opaqueContentDecrypted.contentEquals(opaqueContentUnencrypted)) {
                            throw Exception("content not equal after encrypting and decrypting")
                        }
                    }
                } catch (e: java.lang.Exception) {
                    // skip this object
                    throw SkipDomainObjectException("Unable to get EncryptionKey and/or encrypt for ${DoorRef(door)}: $e", e)
                }
            } else {
                opaqueContentEncrypted = opaqueContentUnencrypted
            }

            return opaqueContentEncrypted.toBase64()

        } catch (t: Throwable) {
            throw rethrow(t)
        }
    }

    /**
     * Reverses toOpaqueContentBase64: decodes, decrypts with the lock key, then reads the header
     * followed by as many packets as it announces. Bytes after those packets are ignored, and a
     * parse failure is logged in hex and rethrown.
     */
    private fun fromOpaqueContentBase64(opaqueContentEncryptedBase64: String, door: Door, session: org.hibernate.Session): MutableList<z9.drivers.z9lockio.protocol.LockPacket> {
        if (logger.isTraceEnabled) logger.trace(logPrefix(door) + "fromOpaqueContentBase64: " + opaqueContentEncryptedBase64)
        val opaqueContentEncrypted = Base64().decode(opaqueContentEncryptedBase64)
        if (logger.isTraceEnabled) logger.trace(logPrefix(door) + "opaqueContentEncrypted: " + Bytes.toHexString(opaqueContentEncrypted))
        val opaqueContentDecrypted: ByteArray = if (z9LockCrypto != null) {
            try {
                val key = z9LockCrypto.getLockSecretKey(door, dbFacade, session, identityConfig)
                z9LockCrypto.decrypt(opaqueContentEncrypted, key)
            } catch (e: Exception) {
                throw Exception("Unable to get EncryptionKey and/or decrypt for " + DoorRef(door) + ": " + e, e)
            }
        } else {
            opaqueContentEncrypted
        }
        if (logger.isTraceEnabled) logger.trace(logPrefix(door) + "opaqueContentDecrypted: " + Bytes.toHexString(opaqueContentDecrypted))
        val deserializer = BasicDeserializer(opaqueContentDecrypted, 0, opaqueContentDecrypted.size)
        val ret = mutableListOf<z9.drivers.z9lockio.protocol.LockPacket>()
        try {
            val lockPacketBundleHeader = z9.drivers.z9lockio.protocol.LockPacket()
            lockPacketBundleHeader.deserialize(deserializer)
            ret.add(lockPacketBundleHeader)
            // The header's packetCount decides how many packets are read, so a header announcing 1
            // reads one more packet.
            val nlockPackets = (lockPacketBundleHeader.content as z9.drivers.z9lockio.protocol.LockBundleHeader).packetCount
            for (i in 0 until nlockPackets) {
                val lockPacket = z9.drivers.z9lockio.protocol.LockPacket()
                lockPacket.deserialize(deserializer)
                ret.add(lockPacket)
            }
        } catch (e: Exception) {
            logger.warn(logPrefix(door) + "offending opaqueContentDecrypted: " + Bytes.toHexString(opaqueContentDecrypted))
            throw e
        }

        return ret
    }

    /**
     * Same serialization as toOpaqueContentBase64 but without encryption; it builds the key
     * exchange sent to unpaired locks.
     */
    private fun toTransparentContentBase64(objs: List<z9.protocol_kotlin.ProtocolSerializable>): String {
        val bufSz = MAX_PROTOCOL_SERIALIZED_LEN
        val buf = ByteArray(bufSz)
        val serializer = BasicSerializer(buf, 0, bufSz)
        objs.forEach {
            it.serialize(serializer)
        }
        serializer.flush()
        val transparentContent = buf.sliceArray(0 until serializer.curPos)
        return transparentContent.toBase64()
    }

    /**
     * Parses transparent content as a header followed by packetCount packets, noting where each
     * packet starts so that a failure is logged with its offset before it is rethrown.
     */
    private fun fromTransparentContentBase64(transparentContentBase64: String): MutableList<z9.drivers.z9lockio.protocol.LockPacket> {
        if (logger.isTraceEnabled) logger.trace("fromTransparentContentBase64: " + transparentContentBase64)
        val transparentContent = Base64().decode(transparentContentBase64)
        if (logger.isTraceEnabled) logger.trace("transparentContent: " + Bytes.toHexString(transparentContent))
        val deserializer = BasicDeserializer(transparentContent, 0, transparentContent.size)
        val ret = mutableListOf<z9.drivers.z9lockio.protocol.LockPacket>()
        val lockPacketBundleHeader = z9.drivers.z9lockio.protocol.LockPacket()
        var offset: Int = deserializer.curPos
        try {
            lockPacketBundleHeader.deserialize(deserializer)
        } catch (e: Exception) {
            logger.warn("offset=" + offset + ", in offending transparentContent: " + Bytes.toHexString(transparentContent))
            logger.warn("unable to deserialize LockPacket_BundleHeader: " + e)
            throw e
        }
        ret.add(lockPacketBundleHeader)
        val nlockPackets = (lockPacketBundleHeader.content as z9.drivers.z9lockio.protocol.LockBundleHeader).packetCount.toInt()
        for (i in 0 until nlockPackets) {
            val lockPacket = z9.drivers.z9lockio.protocol.LockPacket()
            offset = deserializer.curPos
            try {
                lockPacket.deserialize(deserializer)
            } catch (e: Exception) {
                logger.warn("offset=" + offset + ", in offending transparentContent: " + Bytes.toHexString(transparentContent))
                logger.warn("unable to deserialize LockPacket " + i + ": " + e)
                throw e
            }
            ret.add(lockPacket)
        }
        return ret
    }

    /**
     * Forgetting a door from the driver side attributes the DOOR_UNPAIRED event to no device.
     */
    override fun doorForget_singleDev(sessionHolder: SessionHolder, door: Door) {
        doorForgetInternal(sessionHolder, door, null)
    }

    /**
     * Unpairs a door: clears its tracker records, removes its key ref and any DB key, resets its
     * batch time and state, and saves DOOR_UNPAIRED. It opens a transaction but leaves the commit
     * to the owner of the session, such as lockUnpairLicensed. A door that is already unpaired is
     * left as it is.
     */
    private fun doorForgetInternal(sessionHolder: SessionHolder, door: Door, mobileDevice: MobileDevice?) {
        val session = sessionHolder.getOrOpenSession()

        DbFacade.beginTransactionIfNotActive(session)

        // The door is reloaded in this session, so its config and ref are the instances this
        // session manages.
        val loadedDoor = session.get(Door::class.java, door.getUnid())
                ?: throw Exception("Door not found with unid=" + door.getUnid())
        val logPrefix = logPrefix(door)
        logger.info(logPrefix + "doorForget_singleDev: " + DoorRef(loadedDoor))

        if (loadedDoor.doorConfig.encryptionKeyRef != null) {
            nocPayloadTracker.clearByDoor(loadedDoor)

            val encryptionKeyRef = session.load(z9.om.cred.encryptionkeys.EncryptionKeyRef::class.java, loadedDoor.doorConfig.encryptionKeyRef.getUnid())
            var encryptionKey: EncryptionKey? = null
            // Only DB-backed refs have an EncryptionKey row to delete.
            if (NullSafe.equals(encryptionKeyRef.keystoreIdentifier, "DB")) {
                encryptionKey = dbFacade.loadEncryptionKey(session, encryptionKeyRef)
            }

            logger.info(logPrefix + "doorForget_singleDev: clearing identityKey (ref): " + DoorRef(door))
            // The config's reference is cleared before the ref row is deleted.
            loadedDoor.doorConfig.encryptionKeyRef = null

            logger.info(logPrefix + "doorForget_singleDev: deleting: " + EncryptionKeyRefRef(encryptionKeyRef))
            session.delete(encryptionKeyRef)

            if (encryptionKey != null) {
                logger.info(logPrefix + "doorForget_singleDev: deleting: " + z9.xml.EncryptionKeyRef(encryptionKey))
                session.delete(encryptionKey)
            }

            val doorStatesBackingStoreEntry = doorStatesBackingStore.getOrCreate(door)
            doorStatesBackingStoreEntry.lastEvtBatch = null
            doorStatesBackingStore.put(doorStatesBackingStoreEntry)
            updateDoorDevState(door, session)

            val b = EvtBuilder().dev(door).evtCode(z9.om.evt.EvtCode.DOOR_UNPAIRED)
            applyMobileDeviceCredAndCredHolderToEvt(b, mobileDevice, door, session)
            dbFacade.saveEvt(logPrefix, session, b)
        }
    }

    /**
     * Changes are processed on the executor, off the caller's thread; before the executor exists
     * they are dropped.
     */
    override fun onDbChanges(changes: List<DbChange>) {
        executor?.submit(null, DbChangesRunnable(changes))
    }

    /**
     * Derives and writes the door's pairing, comm and encryption states, its last comm time and
     * its serial number. A paired door with a batch 2 hours ago gives PAIRED, ONLINE, ENCRYPTED
     * and that time. A batch 30 hours ago, or none, gives PAIRED and OFFLINE with no reason. No
     * key ref gives UNPAIRED, OFFLINE, reason UNPAIRED.
     */
    fun updateDoorDevState(door: Door, session: org.hibernate.Session) {
        val encryptionKeyRef: EncryptionKeyRef? = door.getDoorConfig().encryptionKeyRef
        var pairingState: PairingState? = null
        var commState: CommState? = null
        var commOfflineReason: CommOfflineReason? = null
        var commEncryptionState: CommEncryptionState? = null
        var lastCommStr : String? = null
        if (encryptionKeyRef != null) {
            pairingState = PairingState.PAIRED
            // get, not getOrCreate, so a door with no cache entry is simply treated as not seen
            // recently.
            val doorState = doorStatesBackingStore.get(door.unid)
            val lastCommTime_long: Long? = doorState?.lastEvtBatch
            // online only if an event batch arrived within the last 24 hours
            val recentlySeen = lastCommTime_long != null && System.currentTimeMillis() - lastCommTime_long < REPORT_LOCK_ONLINE_IF_SEEN_RECENTLY_MS
            if (recentlySeen) {
                commState = CommState.ONLINE
                commOfflineReason = null
                commEncryptionState = CommEncryptionState.ENCRYPTED
                if (lastCommTime_long != null) lastCommStr = DateTime(lastCommTime_long).toString(ObjectModel.ISO_DATE_FORMAT)
            } else {
                commState = CommState.OFFLINE
                commOfflineReason = null // we do not know - may be offline for some other reason
            }
        } else {
            pairingState = PairingState.UNPAIRED
            commState = CommState.OFFLINE
            commOfflineReason = CommOfflineReason.UNPAIRED
        }

        // Every call passes all six deltas, including ones holding null for values not determined,
        // such as the encryption state while offline.
        dbFacade.changeDevAspectState(logPrefix(door), session,
                door,
                DataDelta(DevAspect.SERIAL_NUMBER, door.externalId),
                CommStateDelta(commState),
                CommOfflineReasonDelta(commOfflineReason),
                CommEncryptionStateDelta(commEncryptionState),
                PairingStateDelta(pairingState),
                DataDelta(DevAspect.LAST_COMM, lastCommStr),
        )
    }

    private fun logPrefix(door: Door): String {
        return DriverBase.logPrefix(door.account) + "[" + DoorRef(door) + "] "
    }

    /**
     * The lock id is the externalId read as an unsigned decimal. 12345 gives 12345, while -5, abc
     * or a value above 18446744073709551615 throw UnconvertableDomainObjectException. Callers
     * check for a null externalId first.
     */
    private fun getLockId(door: Door): ULong {
        try {
            return door.externalId.toULong()
        } catch (e: NumberFormatException) {
            throw UnconvertableDomainObjectException("Unable to convert externalId to ULong: " + door.externalId +
            " for " + DoorRef(door))
        }
    }

    /**
     * Serves a rebranding package as a zip by its numeric code; no mobileId is needed. An unknown
     * code gives 404, and a package not loaded from a zip gives 500.
     */
    private fun rebrandingPackage(ctx: Context, rebrandingCodeStr: String) {
        val rebrandingCode = try {
                rebrandingCodeStr.toInt()
            } catch (e: Exception) {
                throw BadRequestException("Invalid form parameter: rebrandingCode: " + e)
            }
          logger.info("get: " + ctx.path() + ", rebrandingCode=" + rebrandingCode)
          val rebrandingMap = daemonGlobals.rebrandingPackageMgr.getRebrandingPackage(rebrandingCode)
            ?: throw NotFoundException("Rebranding package not found for rebrandingCode=" + rebrandingCode)
          val zipLoader = when (val x = rebrandingMap.loader) {
            is RebrandingPackage.ZipLoader -> x
            else -> throw Exception("Unexpected loader: " + x)
          }
          val file = zipLoader.file
          // The whole file is read into memory before it is sent.
          val bytes = file.readBytes()
          ctx.result(bytes)
          ctx.contentType("application/zip")
          ctx.status(200)
    }

    /**
     * Lists the lock firmware updates for administrator devices. Each update is validated, and one
     * that fails validation or throws is left out.
     */
    private fun softwareUpdateInfoList(ctx: Context) {
        var logPrefix: String = ""
        val mobileIdStr = ctx.formParam("mobileId") ?: throw BadRequestException("Missing form parameter: mobileId")
        if (logger.isDebugEnabled)
            logger.debug("post: " + ctx.path())

        val session = dbFacade.openSession()
        try {
            // get the mobile id
            val mobileDevice = loadMobileDeviceContext(mobileIdStr, session, "softwareUpdateInfoList", )
            logPrefix = mobileDevice.logPrefix
            val mobileId = mobileDevice.mobileId
            // Non-administrators get 403 before any update is listed.
            requireAdministrator(mobileDevice, session)

            val list: MutableList<SoftwareUpdateInfo> = mutableListOf()
            val updates = DbFacade.getSoftwareUpdatesByDevPlatform(session, DevType.DOOR, DevPlatform.Z9_LOCK)
            logger.info(mobileDevice.logPrefix + "softwareUpdateInfoList: mobileId=" + mobileId.toString() + ": initial query: softwareUpdates.size=" + updates.size)
            for (su in updates) {
                try {
                    if (checkSoftwareUpdateValidity(su))
                        list.add(
                            SoftwareUpdateInfo(
                                su.unid,
                                su.versionNumber,
                                su.filename,
                                su.fileSize.toInt(),
                                domain2Z9Lock.devModToModelOrdinal(su.devMod).toInt()
                            )
                        )
                    else
                        logger.info(mobileDevice.logPrefix + "softwareUpdateInfoList: " + SoftwareUpdateRef(su) + " not valid")
                } catch (e: Exception) {
                    logger.warn(mobileDevice.logPrefix + "softwareUpdateInfoList: " + SoftwareUpdateRef(su) + ": " + e)
                }
            }

            logger.info(mobileDevice.logPrefix + "softwareUpdateInfoList: mobileId=" + mobileId.toString() + ": list.size=" + list.size)

            val resultObject = SoftwareUpdateInfoListResult(list)
            jweJson(resultObject, ctx, mobileDevice, "softwareUpdateInfoList")

            DbFacade.flushAndCommitIfTransactionActive(session)
        } catch (e: HttpStatusCodeException) {
            logger.warn(logPrefix + "softwareUpdateInfoList: " + e)
            throw e
        } catch (e: Exception) {
            logger.error(logPrefix + "softwareUpdateInfoList: " + e, e)
            throw e
        } finally {
            dbFacade.closeSession(session)
        }
    }

    /**
     * Sends a firmware file by SoftwareUpdate unid; no mobileId is checked. An invalid update
     * gives 403 and a missing file 404. An unknown unid surfaces from the load proxy when it is
     * first used, and becomes 500.
     */
    private fun softwareUpdate(ctx: Context, unidStr: String) {
        var logPrefix: String = ""
        val unid = try {
            unidStr.toInt()
        } catch (e: Exception) {
            throw BadRequestException("Invalid form parameter: unid: $e")
        }
        logger.info("get: " + ctx.path() + ", unid=" + unid)

        val session = dbFacade.openSession()
        val file: File
        try {
            // session.load returns a proxy, so a missing row shows up as an exception on the first
            // property access, in the validity check.
            val su = session.load(SoftwareUpdate::class.java, unid)
            if (!checkSoftwareUpdateValidity(su)) {
                throw ForbiddenException("SoftwareUpdate not valid")
            }

            // The path is softwareUpdatePath, then the update's own path, or its default when
            // blank, then the filename.
            file = File(
                File(
                    daemonGlobals.daemonConfig.softwareUpdateConfig.softwareUpdatePath,
                    if (NullSafe.isNullOrBlank(su.path)) SoftwareUpdate.getDefaultPath(su) else su.path
                ),
                su.filename
            )

            if (! file.exists()) {
                logger.warn("softwareUpdate: " + SoftwareUpdateRef(su) + ": does not exist: " + file.path)
                // The 404 is set and the method returns; finally still closes the session.
                ctx.status(404)
                return
            }
        } catch (e: Exception) {
            // ForbiddenException also passes through this catch and is logged at error before the
            // status handler answers 403.
            logger.error(logPrefix + "softwareUpdate: " + e, e)
            throw e
        } finally {
            dbFacade.closeSession(session)
        }
        // The file is read only after the session has been closed.
        ctx.result(file.readBytes())
        ctx.contentType("application/binary")
        ctx.status(200)
    }

    /**
     * Checks, in order, the platform, DevMod, version, filename, size and whether the DevMod maps
     * to a model ordinal; the first failure is logged and returns false.
     */
    private fun checkSoftwareUpdateValidity(softwareUpdate: SoftwareUpdate): Boolean {
        if (softwareUpdate.devPlatform != DevPlatform.Z9_LOCK) {
            logger.warn("checkSoftwareUpdateValidity: " + SoftwareUpdateRef(softwareUpdate) + " has DevPlatform " + softwareUpdate.devPlatform)
            return false
        } else if (softwareUpdate.devMod == null) {
            logger.warn("checkSoftwareUpdateValidity: " + SoftwareUpdateRef(softwareUpdate) + " has no devMod")
            return false
        } else if (softwareUpdate.versionNumber == null) {
            logger.warn("checkSoftwareUpdateValidity: " + SoftwareUpdateRef(softwareUpdate) + " has no versionNumber")
            return false
        } else if (softwareUpdate.filename == null) {
            logger.warn("checkSoftwareUpdateValidity: " + SoftwareUpdateRef(softwareUpdate) + " has no filename")
            return false
        } else if (softwareUpdate.fileSize == null) {
            logger.warn("checkSoftwareUpdateValidity: " + SoftwareUpdateRef(softwareUpdate) + " has no fileSize")
            return false
        } else {
            try {
                domain2Z9Lock.devModToModelOrdinal(softwareUpdate.devMod).toInt()
            } catch (e: Exception) {
                logger.warn(
                    "checkSoftwareUpdateValidity: " + SoftwareUpdateRef(softwareUpdate) + " has invalid devMod: "+ softwareUpdate.devMod
                )
                return false
            }
        }

        logger.info("checkSoftwareUpdateValidity: " + SoftwareUpdateRef(softwareUpdate) + " is valid")
        return true
    }

    /**
     * Lists the locks the device may see, cred by cred. An administrator cred sees every lock of a
     * matching, enabled account, including unpaired ones so they can be paired. Other creds need a
     * paired lock and at least one granted schedule.
     */
    private fun lockInfoList(ctx: Context) {
        var logPrefix: String = ""
        val mobileIdStr = ctx.formParam("mobileId") ?: throw BadRequestException("Missing form parameter: mobileId")
        if (logger.isDebugEnabled)
            logger.debug("post: " + ctx.path())

        val session = dbFacade.openSession()
        try {
            val mobileDeviceCtx = loadMobileDeviceContext(mobileIdStr, session, "lockInfoList", )
            logPrefix = mobileDeviceCtx.logPrefix
            val mobileDevice = mobileDeviceCtx.mobileDevice
            val now = DateTime()

            // get all credentials associated with this mobile device and account
            val credList = linkedCreds(mobileDevice, session)
            if (logger.isDebugEnabled)
                logger.debug(mobileDeviceCtx.logPrefix + "lockInfoList: creds: " + credList.size)

            // get all locks
            val locks: List<Door> = if (credList.isNotEmpty())
                session.createCriteria(Door::class.java)
                    .add(z9LockDevModCriteria())
                    .list() as List<Door>
            else
                emptyList()
            if (logger.isDebugEnabled)
                logger.debug(mobileDeviceCtx.logPrefix + "lockInfoList: doors: " + locks.size)

            // try to build a lock info object for each lock
            // we may skip locks which we can't handle
            val list = ArrayList<LockInfo>()
            for (cred in credList) {
                // skip creds whose account is not enabled
                val credAccount = cred.account
                // Creds of a disabled account contribute nothing.
                if (credAccount != null && credAccount.enabled != true) {
                    continue
                }

                val administrator = AccessTransaction.getDoorAccessModifiers(cred).administrator ?: false
                if (logger.isDebugEnabled)
                    logger.debug(mobileDeviceCtx.logPrefix + "lockInfoList: " + CredRef(cred) + " administrator=" + administrator)

                for (lock in locks) {

                    // if both cred and door have account OIDs, they must match
                    if (cred.account?.unid != null && lock.account?.unid != null && cred.account?.unid != lock.account?.unid) {
                        logger.info(mobileDeviceCtx.logPrefix + "lockInfoList:  " + CredRef(cred) + " " + DoorRef(lock) + ": cred account " + AccountRef(cred.account) + " does not match door account " + AccountRef(lock.account))
                        continue
                    }

                    // the lock's account, if it has one, must be enabled
                    if (lock.account != null && lock.account.enabled!=true) {
                        logger.info(mobileDeviceCtx.logPrefix + "lockInfoList:  " + DoorRef(lock) + ": door account " + AccountRef(lock.account) + " is not enabled")
                        continue
                    }

                    // if the lock has no encryption key it is unpaired
                    // don't send to the mobile device unless the user has administrative access,
                    // in which case, we need to be able to send the unpaired lock to the mobile
                    // device so that it can pair it
                    if (lock.doorConfig?.encryptionKeyRef == null && ! administrator) {
                        logger.info(mobileDeviceCtx.logPrefix + "lockInfoList:  " + DoorRef(lock) + ": unpaired: doorConfig.encryptionKeyRef is null, and not administrator")
                        continue
                    }

                    if (logger.isDebugEnabled)
                        logger.debug(mobileDeviceCtx.logPrefix + "lockInfoList:  " + DoorRef(lock))

                    try {
                        // if no administrative access
                        if (! administrator) {
                            // Only non-administrators are held to the schedule check;
                            // administrators skip the LockCred conversion entirely.
                            val schedUnidToOid = buildSchedUnidToOid(lock.account, lock.node?.nodeId, session)
                            val lockCred = buildLockCred(cred, lock, now, schedUnidToOid, mobileDeviceCtx, session)

                            // if the bit mask has no access set then don't send this lock
                            if (lockCred.schedMaskBytes.all { it == 0.toUByte() })
                                throw SkipDomainObjectException("No access")
                        }

                        // validate the required fields
                        if (lock.name == null) throw SkipDomainObjectException("No name")
                        if (lock.externalId == null) throw SkipDomainObjectException("No externalId")
                        if (lock.doorConfig.encryptionKeyRef == null && ! administrator) throw SkipDomainObjectException("Unpaired lock and not administrator")

                        // The paired flag is true exactly when the door has a key ref.
                        list.add(
                            LockInfo(
                                lock.unid,
                                lock.name,
                                lock.externalId,
                                domain2Z9Lock.devModToModelOrdinal(lock.devMod).toInt(),
                                lock.doorConfig.encryptionKeyRef!=null,
                                lock.timeZone,
                                lock.ignoreDaylightSavings
                            )
                        )
                    } catch (e: SkipDomainObjectException) {
                        if (logger.isDebugEnabled)
                            logger.debug(mobileDeviceCtx.logPrefix + "lockInfoList:  toLockCred: " + CredRef(cred) + " " + DoorRef(lock) + ": " + e)
                    } catch (e: UnconvertableDomainObjectException) {
                        if (logger.isDebugEnabled)
                            logger.debug(mobileDeviceCtx.logPrefix + "lockInfoList:  toLockCred: " + CredRef(cred) + " " + DoorRef(lock) + ": " + e)
                    } catch (e: Exception) {
                        // Unexpected errors skip only this lock for this cred.
                        logger.warn(mobileDeviceCtx.logPrefix + "lockInfoList:  toLockCred: " + CredRef(cred) + " " + DoorRef(lock) + ": " + e)
                    }
                }
            }

            val resultObject = LockInfoListResult(list)
            jweJson(resultObject, ctx, mobileDeviceCtx, "lockInfoList")

            DbFacade.flushAndCommitIfTransactionActive(session)
        } catch (e: HttpStatusCodeException) {
            logger.warn(logPrefix + "lockInfoList: " + e)
            throw e
        } catch (e: Exception) {
            logger.error(logPrefix + "lockInfoList: " + e, e)
            throw e
        } finally {
            dbFacade.closeSession(session)
        }
    }

    /**
     * Answers the lock info of one door for the device, or 403 when no linked cred passes the same
     * checks as in lockInfoList; an unknown door unid gives 404.
     */
    private fun lockInfo(ctx: Context, unidStr: String) {
        var logPrefix = ""
        val mobileIdStr = ctx.formParam("mobileId") ?: throw BadRequestException("Missing form parameter: mobileId")
        val unid = try {
            unidStr.toInt()
        } catch (e: Exception) {
            throw BadRequestException("Invalid form parameter: unid: $e")
        }
        logger.info("post: " + ctx.path() + ", unid=" + unid)

        val session = dbFacade.openSession()
        try {
            val mobileDeviceCtx = loadMobileDeviceContext(mobileIdStr, session!!, "lockInfoList")
            logPrefix = mobileDeviceCtx.logPrefix
            val mobileDevice = mobileDeviceCtx.mobileDevice

            // Hibernate get returns null for an unknown unid, which becomes 404.
            val door = session[Door::class.java, unid]
                ?: throw NotFoundException("Door not found with unid=$unid")

            val now = DateTime()
            val creds = linkedCreds(mobileDevice, session)
            if (logger.isDebugEnabled) logger.debug(mobileDeviceCtx.logPrefix + "lockInfoList: creds: " + creds.size)
            var lockInfo: LockInfo? = null
            // The loop does not stop at the first success; every cred that passes builds the same
            // LockInfo from the door.
            for (cred in creds) {
                val credAccount = cred.account
                if (credAccount != null && credAccount.enabled != true) {
                    continue
                }
                val isAdministrator = AccessTransaction.getDoorAccessModifiers(cred).administrator ?: false
                if (logger.isDebugEnabled) logger.debug(mobileDeviceCtx.logPrefix + "lockInfo: " + CredRef(cred) + " administrator=" + isAdministrator)
                if (cred.account?.unid != null && door.account?.unid != null && cred.account?.unid != door.account?.unid) {
                    logger.info(mobileDeviceCtx.logPrefix + "lockInfo:  " + CredRef(cred) + " " + DoorRef(door) + ": cred account " + AccountRef(cred.account) + " does not match door account " + AccountRef(door.account))
                    continue
                }

                val doorAccount = door.account
                if (doorAccount != null && doorAccount.enabled != true) {
                    logger.info(mobileDeviceCtx.logPrefix + "lockInfo:  " + DoorRef(door) + ": door account " + AccountRef(doorAccount) + " is not enabled")
                    continue
                }
                if (door.doorConfig?.encryptionKeyRef == null && !isAdministrator) {
                    logger.info(mobileDeviceCtx.logPrefix + "lockInfo:  " + DoorRef(door) + ": unpaired: doorConfig.encryptionKeyRef is null, and not administrator")
                    continue
                }

                if (logger.isDebugEnabled) logger.debug(mobileDeviceCtx.logPrefix + "lockInfo:  " + DoorRef(door))
                try {
                    if (!isAdministrator) {
                        val schedUnidToOid = buildSchedUnidToOid(door.account, door.node?.nodeId, session)
                        val lockCred = buildLockCred(cred, door, now, schedUnidToOid, mobileDeviceCtx, session)
                        var hasAccess = false
                        for (value in lockCred.schedMaskBytes) {
                            if (value != 0.toUByte()) {
                                hasAccess = true
                                break
                            }
                        }
                        if (!hasAccess) {
                            throw SkipDomainObjectException("No access")
                        }
                    }
                    if (door.name == null) {
                        throw SkipDomainObjectException("No name")
                    }
                    if (door.externalId == null) {
                        throw SkipDomainObjectException("No externalId")
                    }
                    if (door.doorConfig.encryptionKeyRef == null && !isAdministrator) {
                        throw SkipDomainObjectException("Unpaired lock and not administrator")
                    }
                    lockInfo = LockInfo(
                        door.unid,
                        door.name,
                        door.externalId,
                        domain2Z9Lock.devModToModelOrdinal(door.devMod).toInt(),
                        door.doorConfig.encryptionKeyRef != null,
                        door.timeZone,
                        door.ignoreDaylightSavings
                    )
                } catch (e: SkipDomainObjectException) {
                    if (logger.isDebugEnabled) logger.debug(mobileDeviceCtx.logPrefix + "lockInfo:  toLockCred: " + CredRef(cred) + " " + DoorRef(door) + ": " + e)
                } catch (e: UnconvertableDomainObjectException) {
                    if (logger.isDebugEnabled) logger.debug(mobileDeviceCtx.logPrefix + "lockInfo:  toLockCred: " + CredRef(cred) + " " + DoorRef(door) + ": " + e)
                } catch (e: Exception) {
                    logger.warn(mobileDeviceCtx.logPrefix + "lockInfo:  toLockCred: " + CredRef(cred) + " " + DoorRef(door) + ": " + e)
                }
            }
            // No cred qualified for this door, so the answer is 403.
            if (lockInfo == null) {
                throw ForbiddenException()
            }
            val finalLockInfo = lockInfo
            jweJson(finalLockInfo, ctx, mobileDeviceCtx, "lockInfo")
            DbFacade.flushAndCommitIfTransactionActive(session)
        } catch (e: HttpStatusCodeException) {
            logger.warn(logPrefix + "lockInfo: " + e)
            throw e
        } catch (e: Exception) {
            logger.error(logPrefix + "lockInfo: " + e, e)
            throw e
        } finally {
            dbFacade.closeSession(session)
        }
    }

    /**
     * Creates a lock door for an administrator device. The body is decrypted before the
     * administrator check, and an empty set of licensed linked accounts gives 403.
     */
    private fun lockCreate(ctx: Context) {
        var logPrefix = ""
        val mobileIdStr = ctx.formParam("mobileId")
            ?: throw BadRequestException("Missing form parameter: mobileId")
        val jweContent =
            ctx.formParam("jweContent") ?: throw BadRequestException("Missing form parameter: jweContent")
        if (logger.isDebugEnabled) logger.debug("post: " + ctx.path())

        val session = dbFacade.openSession()
        try {
            val mobileDeviceCtx = loadMobileDeviceContext(mobileIdStr, session!!, "lockCreate")
            logPrefix = mobileDeviceCtx.logPrefix
            val lockCreateRequest = decryptAndParseJson(mobileDeviceCtx, jweContent, "lockCreate", LockCreateRequest::class.java)
            logger.info(mobileDeviceCtx.logPrefix + "lockCreate: " + lockCreateRequest)
            requireAdministrator(mobileDeviceCtx, session)

            val linkedAccounts = linkedAccounts(mobileDeviceCtx.mobileDevice, session)
            if (linkedAccounts.isEmpty()) {
                throw ForbiddenException("No linked accounts")
            }
            lockCreateLicensed(ctx, mobileDeviceCtx, lockCreateRequest, linkedAccounts, session)
        } catch (e: HttpStatusCodeException) {
            logger.warn(logPrefix + "lockCreate: " + e)
            throw e
        } catch (e: Exception) {
            logger.error(logPrefix + "lockCreate: " + e, e)
            throw e
        } finally {
            dbFacade.closeSession(session)
        }
    }

    /**
     * The part of [lockCreate] behind its licence check (a licensed linked account): creates the
     * door and answers its lock info.
     */
    internal fun lockCreateLicensed(ctx: Context, mobileDeviceCtx: MobileDeviceContext, lockCreateRequest: LockCreateRequest, linkedAccounts: Set<Account>, session: Session) {
        // More than one licensed linked account is refused with 403, so the new door always
        // belongs to exactly one account.
        if (linkedAccounts.size > 1) {
            // Log the accounts and fail this request:
            logger.warn(mobileDeviceCtx.logPrefix + "lockCreate: Multiple linked accounts")
            for (account in linkedAccounts) {
                logger.warn(mobileDeviceCtx.logPrefix + "lockCreate: " + AccountRef(account))
            }
            throw ForbiddenException("Multiple linked accounts")
        }
        val account = linkedAccounts.first()

        // The new lock is created under the Account's lock placeholder Controller:
        DbFacade.beginTransactionIfNotActive(session)
        // The door is created under the account's single lock placeholder controller; if there is
        // none, an exception ends the request.
        val criteria = session.createCriteria(Controller::class.java)
        DbFacade.addAccountCriteria(account.unid, criteria)
        criteria.add(Restrictions.eq(ObjPropertyAuto.Controller.devMod.propertyName, DevMod.IO_CONTROLLER_Z9_LOCK_PLACEHOLDER))

        @Suppress("DEPRECATION")
        val controller = criteria.uniqueResult() as Controller?
            ?: throw Exception("No Controller for " + AccountRef(account) + " found with DevMod.IO_CONTROLLER_Z9_LOCK_PLACEHOLDER")

        val devCreationTemplateType = DevCreationTemplateType.DOOR_Z9_LOCK
        val devCreationTemplateDataFactory =
            DevPlatformMgr.getTemplateDataFactory(devCreationTemplateType)
                ?: throw BadRequestException("No DevCreationTemplateDataFactory for DevCreationTemplateType $devCreationTemplateType")

        // The requested model ordinal selects the DevMod.
        val devMod = domain2Z9Lock.modelOrdinalToDevMod(lockCreateRequest.model.toUByte())
        logger.info(mobileDeviceCtx.logPrefix + "lockCreate: (lockCreateRequest.name=" + lockCreateRequest.name + ", lockCreateRequest.serialNumber=" + lockCreateRequest.serialNumber + ") lockCreateRequest.model=" + lockCreateRequest.model + " -> devMod: " + devMod)
        val devType: DevType = DevType.DOOR

        val params = devCreationTemplateDataFactory.createDevCreationTemplateParams(devCreationTemplateType)
        params.devMod = devMod
        params.name = lockCreateRequest.name
        params.externalId = lockCreateRequest.serialNumber
        // Serial numbers are unique across all accounts: any lock door with the same externalId
        // gives 400.
        if (DbFacade.findDevByExternalId(session, lockCreateRequest.serialNumber, DevPlatform.Z9_LOCK, devType) != null) {
            throw BadRequestException("Lock with serial number " + lockCreateRequest.serialNumber + " already exists")
        }
        params.account = EvtAccountRef(account)
        params.timeZone = lockCreateRequest.timeZone
        params.ignoreDaylightSavings = lockCreateRequest.ignoreDaylightSavings
        logger.info(mobileDeviceCtx.logPrefix + "lockCreate: templateParams.timeZone: " + params.timeZone + " templateParams.ignoreDaylightSavings=" + params.ignoreDaylightSavings)

        // The account's node supplies the nodeId for the template data.
        @Suppress("DEPRECATION") val node = DbFacade.findNodeByAccountUnid(session, account.unid) ?: throw Exception("No Node found for " + AccountRef(account))
        // The device's language serves both as the template's value bundle and as the validator's
        // locale.
        val valueBundle = mobileDeviceCtx.mobileDevice.language
        val devCreationTemplateData = devCreationTemplateDataFactory.createTemplateData(node.nodeId, valueBundle, params, emptyList())

        // The template import generates the door under the placeholder controller, and the
        // generated root device with the requested DevMod is taken as the new door.
        val importResult = devCreationTemplateData.importData(
            session,
            controller,
            dbFacade.dbMgr.getValidator(Locale(valueBundle)),
            null,
            false
        )
        val door = DevCreationTemplateData.getGeneratedRootDevMatchingDevMod(importResult.toInsert, devMod) as Door?
            ?: throw RuntimeException("No generatedRootDevMatchingDevMod for DevMod: $devMod")

        // The account is set explicitly before the door is saved.
        door.account = account
        session.save(door)

        // If a linked Cred of this account has a CredHolder, give that CredHolder access to the new Door:
        val creds = linkedCreds(mobileDeviceCtx.mobileDevice, session)
        if (creds.isEmpty()) {
            logger.warn(mobileDeviceCtx.logPrefix + "lockCreate: " + DoorRef(door) + ": No linked Creds")
        } else {
            // linkedCreds returns a HashSet, so when several creds of the account have holders,
            // which one is chosen is not defined.
            var credForMobile = creds.firstOrNull { it.account == account && it.credHolder != null }
            if (credForMobile == null) {
                logger.warn(mobileDeviceCtx.logPrefix + "lockCreate: " + DoorRef(door) + ": No linked Cred with CredHolder for " + AccountRef(account))
            } else {
                logger.info(mobileDeviceCtx.logPrefix + "lockCreate: " + DoorRef(door) + ": linked " + CredRef(credForMobile))
                val credHolder = credForMobile.credHolder!!
                logger.info(mobileDeviceCtx.logPrefix + "lockCreate: " + DoorRef(door) + ": linked " + CredHolderRef(credHolder))
                // The binding grants the holder access to this door itself, through
                // devAsDoorAccessPriv.
                val credHolderPrivBinding = CredHolderPrivBinding()
                credHolderPrivBinding.credHolder = credHolder
                credHolderPrivBinding.devAsDoorAccessPriv = door
                credHolder.privBindings.add(credHolderPrivBinding)
                logger.info(mobileDeviceCtx.logPrefix + "lockCreate: " + DoorRef(door) + ": updating " + CredHolderRef(credHolder) + " to have Door access via PrivBinding")
                session.update(credHolder)
            }
        }
        logger.info(mobileDeviceCtx.logPrefix + "lockCreate: " + DoorRef(door) + ": created, timeZone=" + door.timeZone + ", ignoreDaylightSavings=" + door.ignoreDaylightSavings)
        // A new door has no key ref yet, so paired is false.
        val resultLockInfo = LockInfo(
            door.unid,
            door.name,
            door.externalId,
            domain2Z9Lock.devModToModelOrdinal(door.devMod).toInt(),
            false,
            door.timeZone,
            door.ignoreDaylightSavings
        )
        jweJson(resultLockInfo, ctx, mobileDeviceCtx, "lockCreate")
        // The door, the binding and the holder update commit together after the reply has been
        // set.
        DbFacade.flushAndCommitIfTransactionActive(session)
    }

    /**
     * Unpairs a door on behalf of an administrator mobile device and replies with the door's lock info.
     */
    private fun lockUnpair(ctx: Context) {
        var logPrefix = ""
        val mobileIdStr = ctx.formParam("mobileId") ?:
        throw BadRequestException("Missing form parameter: mobileId")
        val jweContent = ctx.formParam("jweContent") ?:
        throw BadRequestException("Missing form parameter: jweContent")
        if (logger.isDebugEnabled)
            logger.debug("post: ${ctx.path()}")
        val session = dbFacade.openSession()
        try {
            // The context and the decryption come before the administrator check, as in
            // lockCreate.
            val mobileDeviceCtx = loadMobileDeviceContext(mobileIdStr, session, "lockUnpair")
            logPrefix = mobileDeviceCtx.logPrefix
            val lockUnpairRequest: LockUnpairRequest =
                decryptAndParseJson(mobileDeviceCtx, jweContent, "lockUnpair", LockUnpairRequest::class.java)
            logger.info("${mobileDeviceCtx.logPrefix}lockUnpair: lockUnpairRequest")
            requireAdministrator(mobileDeviceCtx, session)

            val linkedAccounts = linkedAccounts(mobileDeviceCtx.mobileDevice, session)
            if (linkedAccounts.isEmpty()) {
                throw ForbiddenException("No linked accounts")
            }
            lockUnpairLicensed(ctx, mobileDeviceCtx, lockUnpairRequest, linkedAccounts, session)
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

    /**
     * The part of [lockUnpair] behind its licence check (a licensed linked account): unpairs the
     * door and answers its lock info.
     */
    internal fun lockUnpairLicensed(ctx: Context, mobileDeviceCtx: MobileDeviceContext, lockUnpairRequest: LockUnpairRequest, linkedAccounts: Set<Account>, session: Session) {
        // Unlike lockCreate, several linked accounts are only logged here, and the door may belong
        // to any of them.
        if (linkedAccounts.size > 1) {
            logger.warn("${mobileDeviceCtx.logPrefix}lockUnpair: Multiple linked accounts")
            for (account in linkedAccounts) {
                logger.warn("${mobileDeviceCtx.logPrefix}lockUnpair: ${AccountRef(account)}")
            }
        }
        val linkedAccountUnids = linkedAccounts.map { it.unid }
        DbFacade.beginTransactionIfNotActive(session)

        // An unknown unid is 404.
        val door = session.get(Door::class.java, lockUnpairRequest.unid) as? Door ?:
            throw NotFoundException("Door not found with unid=${lockUnpairRequest.unid}")

        // NEVER give away info on what account a door is on. Simply say the door isn't there.
        val account = door.account
        if (account == null || !(account.unid in linkedAccountUnids)) {
            throw NotFoundException(
                "Door not found with unid=${lockUnpairRequest.unid} for account unids=$linkedAccountUnids")
        }

        // Unpairing a door that is already unpaired changes nothing and still answers with its
        // lock info.
        if (door.doorConfig.encryptionKeyRef == null) {
            logger.info("${mobileDeviceCtx.logPrefix}lockUnpair: ${DoorRef(door)} already unpaired - nothing to do")
        } else {
            logger.info("${mobileDeviceCtx.logPrefix}lockUnpair: unpairing ${DoorRef(door)}")
            // The device is passed on so the DOOR_UNPAIRED event names its holder and cred; the
            // caller's session is wrapped, so the same transaction is used.
            doorForgetInternal(SessionHolder(dbFacade, session), door, mobileDeviceCtx.mobileDevice)
        }

        // Paired is false in the answer either way.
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
    }

    /**
     * Passes if any linked lock cred has the administrator modifier; otherwise the answer is 403.
     */
    private fun requireAdministrator(mobileDeviceCtx: MobileDeviceContext, session: Session) {
        val mobileDevice = mobileDeviceCtx.mobileDevice
        val creds = linkedCreds(mobileDevice, session)
        logger.info("${mobileDeviceCtx.logPrefix}requireAdministrator: creds: ${creds.size}")
        var administrator = false
        for (cred in creds) {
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
        // The server private key and the device public key both come from the context;
        // verifySignatureAndDecrypt gets them together with the JWE text.
        val ourPrivateKey = mobileDeviceCtx.ourPrivateKey
        val mobileDevicePublicKey = mobileDeviceCtx.mobileDevicePublicKey

        // Verify and decrypt the JWE sent by the app
        val jweContentDecrypted = jweCrypto.verifySignatureAndDecrypt(ourPrivateKey,
                mobileDevicePublicKey, jweContent)

        if (logger.isTraceEnabled) {
            logger.debug("${mobileDeviceCtx.logPrefix}$functionForLogging" + ": jweContentDecrypted: " + jweContentDecrypted)
        }

        try {
            // Parsed with the same mapper as the replies, with the UByteArrayBase64Module
            // registered.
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
        // The result is serialized with the shared mapper before it is signed and encrypted.
        val jsonPayload = mapper.writeValueAsString(resultObject)
        if (logger.isDebugEnabled) {
            logger.debug("${mobileDeviceCtx.logPrefix}$functionForLogging" + ": mobileId=" + mobileId.toString() + ": jsonPayload: " + jsonPayload)
        }
        // The device key's identifier, MOBILE_DEVICE_ followed by the mobileId for devices
        // registered here, goes into the JWE together with the payload.
        val keyIdentifier: String = mobileDevice.publicKey.keyIdentifier
        var jweContent = jweCrypto.signAndEncrypt(ourPrivateKey, mobileDevicePublicKey,
                keyIdentifier, jsonPayload)
        // The reply body is an object with a single jweContent field.
        val result = JweContentContainer(
                jweContent)
        ctx.json(result)
    }

    /**
     * Checks the executor and then probes this server's own health-check URL, unless a
     * health-check request is already being handled.
     */
    override fun healthCheck() {
        super.healthCheck()

        val executor = this.executor!!
        healthCheck(executor)

        // Probe our own health-check endpoint unless health-check requests are already being handled.
        if (!healthCheckHandler.handlingGetHealthCheck()) {
            // Port and scheme are rebuilt with the same rules as in runLicensed, so 0 means 7000.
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

    /**
     * Handles database change notifications on the executor with its own session. Inserted
     * controllers managed by this driver are marked online and encrypted with this software
     * version, and inserted or updated lock doors get their state recomputed. Deleted doors are
     * only logged.
     */
    inner class DbChangesRunnable(private val changes: List<DbChange>) : Runnable {

        override fun run() {
            try {
                // Exceptions are logged here, so one bad list of changes does not escape into the
                // executor thread.
                runSafe()
            } catch (e: Exception) {
                logger.error(e, e)
            }
        }

        private fun runSafe() {
            val session = dbFacade.openSession()
            try {
                for (change in changes) {
                    if (change.op == DbChangeOp.INSERT && change.clazz == Controller::class.java) {
                        if (logger.isDebugEnabled) {
                            logger.debug("onDbChanges_CorrectThread: examining ${change.op} change for class: ${change.clazz}")
                        }
                        // A controller deleted since the change was recorded comes back null and
                        // is skipped.
                        val dev = session.get(Controller::class.java, change.unid)
                        if (null != dev) {
                            logger.info("onDbChanges_CorrectThread: examining ${change.op} change for ${ControllerRef(dev)}")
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
                        val dev = session.get(Door::class.java, change.unid)
                        if (null != dev) {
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

                // One commit after all changes in the list.
                DbFacade.flushAndCommitIfTransactionActive(session)
            } finally {
                dbFacade.closeSession(session)
            }
        }
    }

    companion object {
        private val PLATFORM = DevPlatform.Z9_LOCK

        /**
         * Name of driver.
         */
        const val NAME: String = "Mobile Cred Cloud API Publisher"

        /**
         * Off by default; when on, z9LockDevModCriteria also selects the direct-IO door DevMod.
         */
        private var SUPPORT_Z9IO_DIRECT: Boolean = false

        /**
         * Include non-mobile-cred enabled users when publishing to Cloud API.
         */
        const val INCLUDE_NON_MOBILE_CRED: Boolean = true

        // Prefers lock admins, then holders with a Z9 lock cred; ties go to the lowest cred holder unid.
        internal fun selectPairEvtCredHolderCandidate(candidates: List<PairEvtCredHolderCandidate>): PairEvtCredHolderCandidate? {
            // Rank 2 for an administrator, 1 for a holder with a lock cred, 0 otherwise; ties go
            // to the lower holder unid, with a null unid counting as Integer.MAX_VALUE. For
            // example, an admin with unid 9 beats a cred-only holder with unid 4, and two admins
            // with unids 9 and 4 give 4. An empty list gives null.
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
                val candidateUnid = candidate.credHolder.unid ?: Integer.MAX_VALUE
                val currentBestUnid = currentBest?.credHolder?.unid ?: Integer.MAX_VALUE
                if (currentBest == null || rank > bestRank || (rank == bestRank && candidateUnid < currentBestUnid)) {
                    best = candidate
                    bestRank = rank
                }
            }
            return best
        }

        /**
         * One cred holder considered for a pairing event, with the lock cred chosen for it, if
         * any, and whether that cred is an administrator cred.
         */
        class PairEvtCredHolderCandidate(val credHolder: CredHolder, val z9LockCred: z9.om.cred.Cred?, val isLockAdmin: Boolean)
    }

    inner class PeriodicDevStateRunnable : Runnable {

        /**
         * The try/catch ensures the reschedule below still runs when this run fails.
         */
        override fun run() {
            try {
                runSafe()
            } catch (e: Exception) {
                logger.error(e, e)
            }
            // Reschedules itself every 15 minutes while the executor is available
            executor?.schedule(null, PeriodicDevStateRunnable(), PERIODIC_DEV_STATE_INTERVAL_MINUTES, TimeUnit.MINUTES)
        }

        /**
         * Collects all placeholder controllers in a short session and closes it. It then submits
         * one state task per controller this instance could claim, keyed by controller unid.
         */
        private fun runSafe() {
            // A set, so each controller is submitted at most once per run.
            val updates = mutableSetOf<Pair<EvtDevRef, EvtAccountRef?>>()
            val session = dbFacade.openSession()
            try {
                val controllers = session
                    .createCriteria(Controller::class.java)
                    .add(Restrictions.eq(ObjPropertyAuto.Controller.devMod.propertyName, DevMod.IO_CONTROLLER_Z9_LOCK_PLACEHOLDER))
                    .list() as List<Controller>
                for (controller in controllers) {
                    updates += Pair(
                        EvtDevRef(controller),
                        if (controller.account == null) null else EvtAccountRef(controller.account)
                    )
                }
            } finally {
                dbFacade.closeSession(session)
            }

            for (update in updates) {
                // Controllers that could not be claimed are skipped this round.
                if (!driverManagedStateDistributor.claim(update.first, "PeriodicDevStateRunnable")) {
                    continue
                }

                val logPrefix = logPrefix(update.first, update.second)
                executor!!.submit(
                    update.first.unid,
                    logPrefix,
                    DevStateRunnable_SingleController(update.first, logPrefix)
                )
            }
        }

    }

    /**
     * Refreshes one claimed placeholder controller: marks it online and encrypted with this
     * software version, and recomputes the state of each lock door under it.
     */
    inner class DevStateRunnable_SingleController(
        private val controllerRef: EvtDevRef,
        private val logPrefix: String,
    ) : Runnable {

        override fun run() {
            try {
                runSafe()
            } catch (e: Exception) {
                logger.error(e, e)
            }
        }

        private fun runSafe() {
            // The claim is renewed before any work; if it was lost, nothing is done.
            if (!driverManagedStateDistributor.renew(controllerRef, "DevStateRunnable_SingleDoor")) {
                logger.warn(logPrefix + "DevStateRunnable_SingleDoor: not claimed: " + controllerRef)
                return
            }

            try {
                val session = dbFacade.openSession()

                try {
                    // A controller deleted since submission is null, and then only the commit and
                    // the release run.
                    val controller = session.get(Controller::class.java, controllerRef.unid)

                    if (controller != null) {
                        dbFacade.changeDevAspectState(
                            logPrefix, session, controller,
                            CommStateDelta(CommState.ONLINE),
                            CommEncryptionStateDelta(CommEncryptionState.ENCRYPTED),
                            DataDelta(DevAspect.SOFTWARE_VERSION, SoftwareVersion.VERSION)
                        )

                        // Only door children managed by this driver are updated.
                        for (devChild in controller.getPhysicalChildren()) {
                            if (devChild.devType == DevType.DOOR && managedByThisDriver(devChild, SessionHolder(dbFacade, session))) {
                                val door = ObjectModel.proxySafeCast(devChild, Door::class.java)!!
                                updateDoorDevState(door, session)
                            }
                        }
                    }

                    DbFacade.flushAndCommitIfTransactionActive(session)
                } finally {
                    dbFacade.closeSession(session)
                }
            } finally {
                // Released in finally, even when the session work throws.
                driverManagedStateDistributor.release(controllerRef, "DevStateRunnable_SingleDoor")
            }
        }

    }

    /**
     * Everything a handler needs about the calling device: the entity, its unsigned id, both keys
     * for the JWE exchange and a log prefix. loadMobileDeviceContext builds it.
     */
    data class MobileDeviceContext(
        val mobileDevice: MobileDevice,
        val mobileId: ULong,
        val ourPrivateKey: ECPrivateKey,
        val mobileDevicePublicKey: ECPublicKey,
        val logPrefix: String,
    )

    /**
     * Reply wrapper, serialized as an object with one jweContent string.
     */
    data class JweContentContainer(
        val jweContent: String,
    )

}

/**
 * Used in HTTPS mode: answers with the exception's own status code and no body, logging at warn.
 */
private class HttpsStatusCodeExceptionHandler() : ExceptionHandler<HttpStatusCodeException> {
    override fun handle(
        e: HttpStatusCodeException,
        ctx: Context,
    ) {
        logger.warn("Uncaught HttpStatusCodeException: {}", e.toString())
        ctx.status(e.statusCode)
    }
}

/**
 * Used in HTTPS mode: any other exception becomes 500 and is logged with its stack trace.
 */
private class HttpsUncaughtExceptionHandler() : ExceptionHandler<Exception> {
    override fun handle(
        e: Exception,
        ctx: Context,
    ) {
        logger.error("Uncaught Exception: {}", e.toString(), e)
        ctx.status(HttpStatus.INTERNAL_SERVER_ERROR)
    }
}

/**
 * HTTP-mode twin of HttpsStatusCodeExceptionHandler, with the same behaviour.
 */
private class HttpStatusCodeExceptionHandler() : ExceptionHandler<HttpStatusCodeException> {
    override fun handle(
        e: HttpStatusCodeException,
        ctx: Context,
    ) {
        logger.warn("Uncaught HttpStatusCodeException: {}", e.toString())
        ctx.status(e.statusCode)
    }
}

/**
 * HTTP-mode twin of HttpsUncaughtExceptionHandler, with the same behaviour.
 */
private class HttpUncaughtExceptionHandler() : ExceptionHandler<Exception> {
    override fun handle(
        e: Exception,
        ctx: Context,
    ) {
        logger.error("Uncaught Exception: {}", e.toString(), e)
        ctx.status(HttpStatus.INTERNAL_SERVER_ERROR)
    }
}
