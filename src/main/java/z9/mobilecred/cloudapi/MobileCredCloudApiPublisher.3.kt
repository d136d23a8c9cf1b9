package z9.mobilecred.cloudapi

import io.javalin.Javalin
import io.javalin.apibuilder.ApiBuilder.get
import io.javalin.apibuilder.ApiBuilder.path
import io.javalin.apibuilder.ApiBuilder.post
import io.javalin.http.Context
import io.javalin.http.ExceptionHandler
import io.javalin.http.HttpStatus
import java.io.File
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.util.ssl.SslContextFactory
import z9.config.IdentityConfig
import z9.config.MobileCredCloudApiPublisherConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.access.dataformat.smart.KeystoreKeyLookup
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.drivers.diagnostics.HealthCheckHandler
import z9.drivers.redis.LocalSerializingCacheImpl
import z9.license.LicenseFacade
import z9.messaging.CredHolderMessagingMgr
import z9.obfuscation.Obfuscate
import z9.om.dev.DevPlatform
import z9.platform.DevPlatformMgr
import z9.util.KeystoreUtil
import z9.webapp.auth.OTPMgr
import z9.webapp.auth.OTPRecordsBackingStoreImpl_DistributedCache
import z9.webapp.auth.OTPRecordsBackingStoreImpl_Local
import z9.webserver.HttpStatusCodeException

/**
 * Driver that serves the mobile credential API under /mca. It uses either HTTP or HTTPS, never
 * both, and runs background work on its own executor.
 */
@Obfuscate
class MobileCredCloudApiPublisher : DriverBase() {

    private companion object {
        /**
         * The license and platform checks, and the state distributor lookup, all use this
         * platform.
         */
        private val PLATFORM = DevPlatform.Z9_LOCK
    }

    private lateinit var identityConfig: IdentityConfig
    private lateinit var keystoreKeyLookup: KeystoreKeyLookup
    private lateinit var publicKey: ECPublicKey

    /**
     * This stays null until run builds the server.
     */
    private var javalin: Javalin? = null

    private lateinit var pkocEnrollmentHandler: PkocEnrollmentHandler
    private lateinit var aliroEnrollmentHandler: AliroEnrollmentHandler

    private lateinit var nocPayloadTracker: NOCPayloadTracker

    private lateinit var otpMgr: OTPMgr

    private lateinit var credHolderMessagingMgr: CredHolderMessagingMgr

    /**
     * This stays null until run creates it, after the web server has started.
     */
    private var executor: RoundRobinScheduledExecutorService? = null

    private lateinit var doorStatesBackingStore: DoorStatesBackingStore

    private lateinit var driverManagedStateDistributor: DriverManagedStateDistributor

    private lateinit var healthCheckHandler: HealthCheckHandler

    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        // The license and the platform list are checked before any state is built.
        LicenseFacade.verifyDevPlatformForDriver(PLATFORM)
        DevPlatformMgr.verifyDevPlatformsContains(PLATFORM)

        logger.warn("LOG_OTP=true: This should not be enabled in production")

        // daemonGlobals and dbFacade must be set before the handlers below are constructed with
        // this instance.
        this.daemonGlobals = daemonGlobals
        this.dbFacade = DbFacade(logger, daemonGlobals)

        this.healthCheckHandler = daemonGlobals.healthCheckHandler

        // When the coordinator has no distributed cache, every store below shares one in-process
        // cache instead. Their state then lives only in this process.
        val distributedCache =
            daemonGlobals.driverCoordinator.distributedCache
                ?: LocalSerializingCacheImpl()

        this.nocPayloadTracker =
            NOCPayloadTracker(
                nocPayloadTrackerBackingStore = NOCPayloadTrackerBackingStoreImpl_DistributedCache(distributedCache),
            )

        this.doorStatesBackingStore = DoorStatesBackingStoreImpl_DistributedCache(distributedCache)

        this.driverManagedStateDistributor =
            daemonGlobals.driverCoordinator.getDriverManagedStateDistributor(
                devPlatform = PLATFORM,
                driverName = this.javaClass.name,
            )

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

        // The handlers get this instance before publicKey, keystoreKeyLookup, executor and
        // credHolderMessagingMgr are assigned. Reading those lateinit fields from a constructor
        // would throw.
        this.pkocEnrollmentHandler =
            PkocEnrollmentHandler(
                mobileCredCloudApiPublisher = this,
                challengeStore = PkocChallengeStoreImpl_DistributedCache(distributedCache),
            )
        this.aliroEnrollmentHandler =
            AliroEnrollmentHandler(
                mobileCredCloudApiPublisher = this,
                challengeStore = AliroChallengeStoreImpl_DistributedCache(distributedCache),
            )

        // If no identity config is given, a default one is used, and its keystore is created below
        // if missing.
        this.identityConfig = daemonGlobals.daemonConfig.identityConfig ?: IdentityConfig()

        // Get publicKey and keystoreKeyLookup
        run {
            val keystoreConfig = identityConfig.keystoreConfig

            KeystoreUtil.generateKeystoreIfMissing(
                keystoreConfig,
                KeystoreUtil.KeyAlgorithmType.EC,
            )

            val keystoreKeyLookup = KeystoreKeyLookup(keystoreConfig)

            // The certificate file is written next to the keystore. For example, "id.jks" becomes
            // "id.crt", while "id.p12" becomes "id.p12.crt", since only a ".jks" suffix is
            // replaced.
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

            // The cast throws ClassCastException if the certificate's key is not EC.
            this.publicKey = KeystoreUtil.getPublicKeyFromCrtPem(outputFile) as ECPublicKey

            // The private key stored as "mykey" must exist and be EC. Both are checked here so a
            // bad keystore stops startup instead of failing a later request.
            val privateKey = keystoreKeyLookup.lookupPrivateKey(credClass = null, credId = "mykey") ?: throw Exception("Unable to get private key")
            if (privateKey !is ECPrivateKey) {
                throw Exception("Private key is not ECPrivateKey")
            }

            // The field is only set once both key checks have passed.
            this.keystoreKeyLookup = keystoreKeyLookup
        }

        // If no driver config is given, a default one is used, and so is its web server config.
        val driverConfig = daemonGlobals.daemonConfig.mobileCredCloudApiPublisherConfig ?: MobileCredCloudApiPublisherConfig()

        val webServerConfig = driverConfig.webServerConfig

        // A port of 0 means none was configured, so 7000 is used.
        val listenPort =
            if (webServerConfig.listenPort == 0) {
                7000
            } else {
                webServerConfig.listenPort
            }

        val scheme: String

        if (webServerConfig.isUseHttps) {
            scheme = "https"
            // HTTPS needs both a keystore config and a keystore path. Either one missing stops
            // startup.
            val webServerKeystoreConfig = webServerConfig.keystoreConfig ?: throw Exception("useHttps=true, but no keystoreConfig")
            val webServerKeystore = webServerKeystoreConfig.keystore ?: throw Exception("useHttps=true, but no keystore")

            // The web server keystore is created if missing, with the default key algorithm. The
            // identity keystore above asks for EC explicitly.
            KeystoreUtil.generateKeystoreIfMissing(webServerKeystoreConfig)

            val webServerSslContextFactory =
                SslContextFactory.Server().apply {
                    this.keyStorePath = webServerKeystore
                    this.setKeyStorePassword(webServerKeystoreConfig.keystorePassword)
                }

            val webServerHttpConfig =
                HttpConfiguration().apply {
                    // Requests on this connector are marked as secure, with the scheme "https" and
                    // the listen port.
                    this.secureScheme = "https"
                    this.securePort = listenPort
                    this.addCustomizer(
                        SecureRequestCustomizer().apply {
                            // Accept requests whose host does not match the certificate's SNI host name
                            this.isSniHostCheck = false
                        },
                    )
                }

            this.javalin =
                Javalin.create { config ->
                    config.startup.showJavalinBanner = false
                    config.jetty.port = listenPort
                    // Jetty is given its own connector that does TLS first and then hands the
                    // stream to HTTP/1.1. Its port is set directly because this connector does not
                    // take the port from config.jetty.port.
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

                    // This route table is repeated in the plain-HTTP branch below. A route added,
                    // removed or renamed here must be changed there too, or the two schemes will
                    // serve different APIs.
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

                    // HttpStatusCodeException keeps its own status code and is logged as a
                    // warning. Any other exception becomes a 500 and is logged with its stack
                    // trace.
                    config.routes.exception(HttpStatusCodeException::class.java, MobileCredCloudApiPublisherRun2Handler3())
                    config.routes.exception(Exception::class.java, MobileCredCloudApiPublisherRun2Handler4())
                }
        } else {
            scheme = "http"
            this.javalin =
                Javalin.create { config ->
                    config.startup.showJavalinBanner = false

                    // This is the same route table as the HTTPS branch, and the two must stay in
                    // step.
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

                    config.routes.exception(HttpStatusCodeException::class.java, MobileCredCloudApiPublisherRun3Handler2())
                    config.routes.exception(Exception::class.java, MobileCredCloudApiPublisherRun3Handler3())
                }
        }

        logger.info("Starting Javalin web server, using $scheme, listening on port $listenPort")

        // The server starts accepting requests here, before executor and credHolderMessagingMgr
        // are assigned below.
        javalin!!.start(listenPort)

        // One executor thread is used unless the config sets a different number.
        val numExecutorThreads = driverConfig.numExecutorThreads ?: 1

        if (numExecutorThreads > 1) {
            // Only print if a non-default value
            if (logger.isDebugEnabled) {
                logger.debug("numExecutorThreads: $numExecutorThreads")
            }
        }

        // Scheduled work is spread across numExecutorThreads threads, and the thread group is
        // named for this driver.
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

        run {
            // The periodic device-state task is started once the executor and messaging manager
            // exist.
            executor!!.submit(null, PeriodicDevStateRunnable())
        }
    }

}

/**
 * HTTPS handler: it replies with the exception's own status code.
 */
private class MobileCredCloudApiPublisherRun2Handler3() : ExceptionHandler<HttpStatusCodeException> {
    override fun handle(
        e: HttpStatusCodeException,
        ctx: Context,
    ) {
        logger.warn("Uncaught HttpStatusCodeException: {}", e.toString())
        ctx.status(e.statusCode)
    }
}

/**
 * HTTPS handler: it replies 500 to any exception without a more specific handler.
 */
private class MobileCredCloudApiPublisherRun2Handler4() : ExceptionHandler<Exception> {
    override fun handle(
        e: Exception,
        ctx: Context,
    ) {
        logger.error("Uncaught Exception: {}", e.toString(), e)
        ctx.status(HttpStatus.INTERNAL_SERVER_ERROR)
    }
}

/**
 * HTTP handler: it replies with the exception's own status code.
 */
private class MobileCredCloudApiPublisherRun3Handler2() : ExceptionHandler<HttpStatusCodeException> {
    override fun handle(
        e: HttpStatusCodeException,
        ctx: Context,
    ) {
        logger.warn("Uncaught HttpStatusCodeException: {}", e.toString())
        ctx.status(e.statusCode)
    }
}

/**
 * HTTP handler: it replies 500 to any exception without a more specific handler.
 */
private class MobileCredCloudApiPublisherRun3Handler3() : ExceptionHandler<Exception> {
    override fun handle(
        e: Exception,
        ctx: Context,
    ) {
        logger.error("Uncaught Exception: {}", e.toString(), e)
        ctx.status(HttpStatus.INTERNAL_SERVER_ERROR)
    }
}
