/*
 * Builds the service the way the daemon main starts it, behind the licence check, in a fresh
 * temporary folder with its own H2 db, keystores, SMS outbox and file folders. It also gives tests
 * HTTP helpers, a Phone client, and factories for accounts, holders, creds and doors. The order of
 * construction matters: the config is built from the paths, then the globals, then the db change
 * listener and the health-check driver. With https the web keystore is generated next, then
 * runLicensed starts the server, and only then is the client built. nextId is shared by every
 * fixture in the JVM, so phone numbers, mobileIds and door ids never repeat between fixtures.
 */
package z9.mobilecred.cloudapi

import com.fasterxml.jackson.databind.JsonNode
import z9.db.tx
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedTrustManager
import org.hibernate.Session
import z9.config.DaemonConfig
import z9.config.IdentityConfig
import z9.config.KeystoreConfig
import z9.config.MobileCredCloudApiPublisherConfig
import z9.config.SoftwareUpdateConfig
import z9.daemon.Z9Daemon
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.mobilecred.cloudapi.crypto.JWECrypto
import z9.om.Account
import z9.om.cred.Cred
import z9.om.cred.CardPinTemplate
import z9.om.cred.CredTechnology
import z9.om.cred.CredTemplate
import z9.om.cred.priv.DoorAccessModifiers
import z9.om.credholder.CredHolder
import z9.om.credholder.CredHolderPhone
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.util.KeystoreUtil

/**
 * The service as the daemon main starts it, behind the licence check (runLicensed), on a free
 * port, in a temporary folder: H2 db, identity keystore, SMS outbox, rebranding and software
 * update folders. With https, the web server keystore is generated there too.
 */
class ServiceFixture(val https: Boolean = false) : AutoCloseable {
    /**
     * Every fixture gets a folder of its own, so db, keystores and outbox never collide between
     * fixtures.
     */
    val dir: Path = Files.createTempDirectory("mca-test")
    /**
     * The port is found by binding port 0 and closing the socket again; the web server binds it
     * later.
     */
    val port = ServerSocket(0).use { it.localPort }
    val outbox: Path = dir.resolve("sms-outbox.txt")
    val rebrandingDir: Path = Files.createDirectories(dir.resolve("rebranding"))
    val softwareUpdateDir: Path = Files.createDirectories(dir.resolve("software-updates"))
    val identityKeystore: Path = dir.resolve("identity.jks")
    /**
     * The web keystore lives in the fixture folder; it is generated only with https, and the
     * client's trust manager loads it with the same password.
     */
    private val webKeystore = KeystoreConfig().apply { keystore = dir.resolve("web.jks").toString(); keystorePassword = "changeit" }
    val config = DaemonConfig().apply {
        // An H2 file db in the fixture folder, deleted with it in close.
        dbUrl = "jdbc:h2:" + dir.resolve("db").toAbsolutePath()
        identityConfig = IdentityConfig().apply { keystoreConfig.keystore = identityKeystore.toString() }
        mobileCredCloudApiPublisherConfig = MobileCredCloudApiPublisherConfig().apply {
            webServerConfig.listenPort = port
            webServerConfig.isUseHttps = https
            webServerConfig.keystoreConfig = webKeystore
        }
        softwareUpdateConfig = SoftwareUpdateConfig().apply { softwareUpdatePath = softwareUpdateDir.toString() }
        smsOutboxFile = outbox.toString()
        rebrandingFolder = rebrandingDir.toString()
    }
    val db = DbFacade(config.dbUrl)
    /**
     * Assigned in init, after config and db exist.
     */
    val globals: Z9DaemonGlobals
    val publisher = MobileCredCloudApiPublisher()
    private val client: HttpClient
    /**
     * Every route path is appended to the /mca base, over http or https.
     */
    private val base = (if (https) "https" else "http") + "://localhost:$port/mca"
    private val mapper = jacksonObjectMapper()
    private val jwe = JWECrypto()

    init {
        globals = Z9Daemon.buildGlobals(config, db)
        // db changes go to the publisher; the aspect-state tests depend on this listener.
        db.addDbChangeListener { publisher.onDbChanges(it) }
        // The daemon's health check asks the publisher as one of its drivers.
        globals.healthCheckHandler.addDriver(publisher)
        // The keystore must exist before runLicensed starts the https server and before trusting
        // reads its certificate.
        if (https) KeystoreUtil.generateKeystoreIfMissing(webKeystore)
        publisher.runLicensed(globals, ThreadGroup("drivers"))
        client = if (!https) HttpClient.newHttpClient() else HttpClient.newBuilder().sslContext(trusting(webKeystore)).build()
    }

    override fun close() {
        // db close and folder deletion run even if stop throws.
        try { publisher.stop() } finally { db.close(); dir.toFile().deleteRecursively() }
    }

    fun <T> tx(block: (Session) -> T): T = db.tx(block)

    class Response(val status: Int, val body: ByteArray) {
        // Kotlin's String(ByteArray) decodes as UTF-8.
        val text get() = String(body)
    }

    fun get(path: String): Response = send(HttpRequest.newBuilder(URI(base + path)).GET())

    fun postForm(path: String, form: Map<String, String?>): Response {
        // Null values are dropped, so a null OTP leaves the otp field out of the body entirely
        // rather than sending it empty.
        val body = form.filterValues { it != null }.entries.joinToString("&") {
            URLEncoder.encode(it.key, Charsets.UTF_8) + "=" + URLEncoder.encode(it.value, Charsets.UTF_8)
        }
        return send(HttpRequest.newBuilder(URI(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(body)))
    }

    /**
     * send blocks until the reply is read; a refused connection throws IOException, which the stop
     * test expects.
     */
    private fun send(b: HttpRequest.Builder): Response =
        client.send(b.build(), HttpResponse.BodyHandlers.ofByteArray()).let { Response(it.statusCode(), it.body()) }

    fun json(text: String): JsonNode = mapper.readTree(text)

    /** The last text the SMS stand-in wrote to phoneNumber, or null. */
    fun lastSms(phoneNumber: String): String? =
        if (!Files.exists(outbox)) null
        else Files.readAllLines(outbox).lastOrNull { it.startsWith("$phoneNumber\t") }?.substringAfter('\t')

    /** A phone app: its own EC P-256 key pair, a mobileId and a phone number. */
    inner class Phone(val phoneNumber: String = "+1555" + nextId.incrementAndGet(), val mobileId: String = nextId.incrementAndGet().toString()) {
        // Each phone has its own P-256 key pair, whose public half goes into registration as
        // Base64.
        val keyPair: KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val publicKeyBase64: String get() = jwe.encodePublicKeyToBase64(keyPair.public as ECPublicKey)
        // The server key stays null until registration, so call throws on serverKey!! before a
        // phone registers.
        var serverKey: ECPublicKey? = null

        fun preregister() = postForm("/preregister-mobile-device", mapOf("mobileId" to mobileId, "phoneNumber" to phoneNumber))

        /** The OTP of the last SMS to this phone. */
        fun otp(): String = Regex("\\d{6}").find(lastSms(phoneNumber) ?: error("no SMS to $phoneNumber"))!!.value

        fun registerForm(otp: String?, byProxy: Boolean = false) = postForm(
            if (byProxy) "/register-mobile-device-by-proxy" else "/register-mobile-device",
            mapOf("mobileId" to mobileId, "phoneNumber" to phoneNumber, "otp" to otp, "publicKey" to publicKeyBase64, "os" to "ANDROID"))

        /** Preregisters, reads the OTP from the outbox, registers, and keeps the server's public key. */
        fun register(): Phone {
            // check throws IllegalStateException when preregistration is not answered with 200.
            check(preregister().status == 200)
            val r = registerForm(otp())
            check(r.status == 200) { "register: ${r.status}" }
            serverKey = jwe.decodePublicKeyFromBase64(json(r.text)["publicKey"].asText())
            return this
        }

        /**
         * Posts mobileId and jweContent (payloadJson signed with the phone's key, encrypted for the
         * server's); answers the status and, when 200, the decrypted JSON of the JweContentContainer.
         */
        fun call(path: String, payloadJson: String = "{}"): Pair<Int, JsonNode?> {
            // The phone signs with its own key and encrypts for the server key, and MOBILE_DEVICE_
            // plus the mobileId is passed along with them.
            val jweContent = jwe.signAndEncrypt(keyPair.private as ECPrivateKey, serverKey!!, "MOBILE_DEVICE_$mobileId", payloadJson)
            val r = postForm(path, mapOf("mobileId" to mobileId, "jweContent" to jweContent))
            // Any status but 200 answers without a body, so the caller sees only the status.
            if (r.status != 200) return r.status to null
            // The reply's jweContent is opened with the phone's private key and checked against
            // the server key.
            val inner = jwe.verifySignatureAndDecrypt(keyPair.private as ECPrivateKey, serverKey!!, json(r.text)["jweContent"].asText())
            return 200 to json(inner)
        }
    }

    fun account(name: String = "Acme"): Account = tx { s -> Account().apply { this.name = name; enabled = true }.also { s.save(it) } }

    /** An enabled cred holder of the account with a phone of that number. */
    fun credHolder(account: Account?, phoneNumber: String): CredHolder = tx { s ->
        val holder = CredHolder().apply { name = "Holder $phoneNumber"; this.account = account; enabled = true }.also { s.save(it) }
        // This phone row is what ties the number to the holder, so that registration can link the
        // device.
        s.save(CredHolderPhone().apply { this.phoneNumber = phoneNumber; credHolder = holder })
        holder
    }

    /** An enabled Z9 Lock cred (door privilege) of the holder, with its own template. */
    fun cred(holder: CredHolder, administrator: Boolean = false, rebrandingCode: Int? = null): Cred = tx { s ->
        val template = CredTemplate().apply {
            // Each cred gets a template of its own, which is where its rebranding code is kept.
            name = "Z9 Lock"; account = holder.account; this.rebrandingCode = rebrandingCode
            cardPinTemplate = CardPinTemplate().apply { credTechnology = CredTechnology.Z9_LOCK }
        }.also { s.save(it) }
        Cred().apply {
            name = "Cred of ${holder.name}"; enabled = true; account = holder.account; credHolder = holder; credTemplate = template
            // The door privilege is allowed, and administrator sits in the door access modifiers.
            allowedPrivTypes.door = true
            doorAccessModifiers = DoorAccessModifiers().apply { this.administrator = administrator }
        }.also { s.save(it) }
    }

    /** A Z9 Lock door (unpaired) under a Z9 Lock placeholder controller of the account. */
    fun door(account: Account?, externalId: String = nextId.incrementAndGet().toString()): Door = tx { s ->
        val controller = Controller().apply {
            // Every door gets its own placeholder controller as its physical parent.
            name = "Z9 Locks"; enabled = true; this.account = account
            devMod = DevMod.IO_CONTROLLER_Z9_LOCK_PLACEHOLDER; devPlatform = DevPlatform.Z9_LOCK
        }.also { s.save(it) }
        Door().apply {
            // The default externalId is taken from nextId, so every door has a unique one.
            name = "Door $externalId"; enabled = true; this.account = account; this.externalId = externalId
            devMod = DevMod.DOOR_Z9_LOCK; devPlatform = DevPlatform.Z9_LOCK; physicalParent = controller
        }.also { s.save(it) }
    }

    companion object {
        /**
         * Numbers start after 1000; in a fresh JVM the first Phone() gets number +15551001 and
         * mobileId 1002, because the default arguments are evaluated in order.
         */
        private val nextId = AtomicLong(1000)

        /** Trusts exactly the certificate of the generated web server keystore, for any host name. */
        private fun trusting(keystoreConfig: KeystoreConfig): SSLContext {
            val ks = KeyStore.getInstance(File(keystoreConfig.keystore), keystoreConfig.keystorePassword.toCharArray())
            // The certificate stored under alias mykey is the only one accepted.
            val cert = ks.getCertificate("mykey") as X509Certificate
            val tm = object : X509ExtendedTrustManager() {
                // Only the leaf certificate is compared, by equality; the socket and engine are
                // ignored, so no host-name check happens here.
                fun check(chain: Array<X509Certificate>) { if (chain[0] != cert) throw CertificateException("untrusted") }
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String?) = check(chain)
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String?, socket: Socket?) = check(chain)
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String?, engine: SSLEngine?) = check(chain)
                // Client checks always throw, since this manager serves the fixture only as a
                // client.
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String?) = throw CertificateException()
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String?, socket: Socket?) = throw CertificateException()
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String?, engine: SSLEngine?) = throw CertificateException()
                override fun getAcceptedIssuers() = arrayOf(cert)
            }
            // null key managers mean the client presents no certificate, and null SecureRandom
            // takes the default.
            return SSLContext.getInstance("TLS").apply { init(null, arrayOf(tm), null) }
        }
    }
}
// fixture ready
