package z9.mobilecred.cloudapi

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import io.javalin.Javalin
import java.security.interfaces.ECPublicKey

import z9.config.IdentityConfig
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.access.dataformat.smart.KeystoreKeyLookup
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.drivers.diagnostics.HealthCheckHandler
import z9.drivers.z9lockio.Domain2Z9Lock
import z9.drivers.z9lockio.crypto.Z9LockCrypto
import z9.drivers.z9lockio.protocol.UByteArrayBase64Module
import z9.messaging.CredHolderMessagingMgr
import z9.mobilecred.cloudapi.crypto.JWECrypto
import z9.obfuscation.Obfuscate
import z9.om.dev.DevPlatform
import z9.om.evt.EvtDevRef
import z9.om.evt.EvtNodeRef
import z9.webapp.auth.OTPMgr

@Obfuscate
class MobileCredCloudApiPublisher : DriverBase(logger) {

    /**
     * Reading any lateinit field before startup assigns it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var identityConfig: IdentityConfig
    private lateinit var keystoreKeyLookup: KeystoreKeyLookup

    //These must be filled during startup
    private lateinit var publicKey: ECPublicKey

    private var javalin: Javalin? = null
    private val domain2Z9Lock: Domain2Z9Lock = Domain2Z9Lock()
    private val mapper = jacksonObjectMapper().registerModule(UByteArrayBase64Module)
    internal val jweCrypto: JWECrypto = JWECrypto()
    private lateinit var pkocEnrollmentHandler: PkocEnrollmentHandler
    private lateinit var aliroEnrollmentHandler: AliroEnrollmentHandler
    /**
     * INSTANCE() may return null, so every use of z9LockCrypto must handle its absence.
     */
    private val z9LockCrypto: Z9LockCrypto? = Z9LockCrypto.INSTANCE()
    private lateinit var nocPayloadTracker: NOCPayloadTracker
    private lateinit var otpMgr: OTPMgr
    private lateinit var credHolderMessagingMgr: CredHolderMessagingMgr

    private var executor: RoundRobinScheduledExecutorService? = null

    private lateinit var doorStatesBackingStore: DoorStatesBackingStore
    private lateinit var driverManagedStateDistributor: DriverManagedStateDistributor

    private lateinit var healthCheckHandler: HealthCheckHandler

    private var mostRecentNocId: Long = 0L
    /**
     * Monitor for mostRecentNocId. A Long write is not guaranteed atomic on every JVM without
     * volatile, so every read and write of that field should synchronize on this object.
     */
    private val mostRecentNocIdGuard: Object = Object()

    private var VERIFY_Z9_LOCK_ENCRYPTION_BY_DECRYPTING: Boolean = false

    // Upper bound on the serialized protocol payload length
    private val MAX_PROTOCOL_SERIALIZED_LEN: Int

    init {
        MAX_PROTOCOL_SERIALIZED_LEN = 1247
    }

    /**
     * registerEventListenerHandlers is false, so this receiver does not register event listener
     * handlers itself.
     */
    companion object: BroadcastReceiver<MobileCredCloudApiPublisher>(logger, registerEventListenerHandlers = false) {
        /**
         * Platform to listen for.
         */
        private val PLATFORM: DevPlatform = DevPlatform.Z9_LOCK

        /**
         * Name of driver.
         */
        const val NAME: String = "Mobile Cred Cloud API Publisher"

        /**
         * Mutable and held in the companion, so one value is shared by every instance.
         */
        var SUPPORT_Z9IO_DIRECT: Boolean = false

        /**
         * Include non-mobile-cred enabled users when publishing to Cloud API.
         */
        const val INCLUDE_NON_MOBILE_CRED: Boolean = true
    }

    // Accessors used by the handlers
    internal val dbFacadeRef: DbFacade get() = dbFacade
    /**
     * Reads daemonGlobals on each access instead of caching, so handlers see its current refs.
     */
    internal val evtDevRefForHandlers: EvtDevRef get() = daemonGlobals.evtDevRef
    internal val evtNodeRefForHandlers: EvtNodeRef get() = daemonGlobals.evtNodeRef

}
