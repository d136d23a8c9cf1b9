/*
 * Simulates a lock that talks to the server through the phone fixture, and adds fixture helpers
 * for setting up and inspecting the data such tests need. Lock bundles are built by
 * serializePackets and read back by parseBundle: a LockBundleHeader packet first, then the packets
 * it counts. TestLock downloads payloads for its own lockId and derives a shared key from the
 * server's public key exchange. It then encrypts, uploads and opens bundles with that key, so
 * pair() must run before open() or an opaque upload. The ServiceFixture extensions give a cred a
 * card number and door access, build an all-day schedule, find the phone's MobileDevice, read a
 * door's events and aspect states, and capture and decrypt a JSON answer.
 */
package z9.mobilecred.cloudapi

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.javalin.http.Context
import java.lang.reflect.Proxy
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import javax.crypto.SecretKey
import org.hibernate.criterion.Order
import org.hibernate.criterion.Restrictions
import z9.drivers.z9lockio.crypto.Z9LockCrypto
import z9.drivers.z9lockio.protocol.LockBundleHeader
import z9.drivers.z9lockio.protocol.LockIdentificationType
import z9.drivers.z9lockio.protocol.LockPacket
import z9.drivers.z9lockio.protocol.LockPacketContent
import z9.drivers.z9lockio.protocol.LockPublicKeyExchange
import z9.drivers.z9lockio.protocol.UByteArrayBase64Module
import z9.mobilecred.cloudapi.crypto.JWECrypto
import z9.mobilecred.cloudapi.data.NOCDownloadRequest
import z9.mobilecred.cloudapi.data.NOCPayload
import z9.mobilecred.cloudapi.data.NOCPayloadClassification
import z9.mobilecred.cloudapi.data.NOCUploadRequest
import z9.om.cred.CardPin
import z9.om.cred.Cred
import z9.om.cred.CredPrivBinding
import z9.om.cred.dataformat.DataFormatField
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.dataformat.binary.FieldBinaryElement
import z9.om.cred.datalayout.basic.BasicDataLayout
import z9.om.dev.state.DevAspect
import z9.om.dev.state.DevAspectState
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.mobile.MobileDevice
import z9.om.sched.Sched
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement
import z9.protocol_kotlin.BasicDeserializer
import z9.protocol_kotlin.BasicSerializer
import z9.util.Dates

/**
 * One mapper for every request and response here, with the module registered so the protocol's
 * UByteArray fields can be read and written.
 */
val lockMapper = jacksonObjectMapper().registerModule(UByteArrayBase64Module)
val lockCrypto = Z9LockCrypto()

fun serializePackets(vararg contents: LockPacketContent): ByteArray {
    // The serializer writes into a fixed-size buffer, and the returned copy is cut down to the
    // bytes actually written.
    val buf = ByteArray(1247)
    val serializer = BasicSerializer(buf, 0, buf.size)
    // Each content gets its own LockPacket, in argument order, so the caller must pass the header
    // first, as upload does.
    contents.forEach { LockPacket(content = it).serialize(serializer) }
    // Flushing before curPos is read means every buffered byte is counted in the copy.
    serializer.flush()
    return buf.copyOf(serializer.curPos)
}

/** A bundle header and the packets it counts. */
fun parseBundle(bytes: ByteArray): List<LockPacket> {
    // Header and packets come from one deserializer, so each read continues where the last one
    // stopped.
    val deserializer = BasicDeserializer(bytes, 0, bytes.size)
    val header = LockPacket().apply { deserialize(deserializer) }
    // Throws ClassCastException if the first packet is not a LockBundleHeader. With a packetCount
    // of 2 the list holds 3 packets, and index 0 is always the header, which is why pair() reads
    // index 1.
    return listOf(header) + List((header.content as LockBundleHeader).packetCount.toInt()) { LockPacket().apply { deserialize(deserializer) } }
}

/**
 * Gives a fresh P-256 pair on every call, so each TestLock built with the default has keys of its
 * own.
 */
fun ecKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

/**
 * A Z9 Lock on the far side of the phone: its own key pair, the secret it derives from the
 * server's public key, and the bundles it reads and writes.
 */
@OptIn(ExperimentalUnsignedTypes::class)
class TestLock(val phone: ServiceFixture.Phone, val door: Door, val keyPair: KeyPair = ecKeyPair()) {
    // Parsed from the door's externalId, which must hold a plain unsigned number or toULong
    // throws. It filters downloads and goes into every uploaded header.
    val lockId = door.externalId.toULong()
    val mobileId = phone.mobileId.toULong()
    // Set only by pair(). Using open() or an opaque upload first throws
    // UninitializedPropertyAccessException.
    lateinit var key: SecretKey

    /** noc-download through the phone: the ids to delete, and the payloads for this lock. */
    fun download(onMobileDevice: List<ULong> = listOf()): Pair<List<ULong>, List<JsonNode>> {
        // Sends the ids the phone already holds. Any status other than 200 fails through check
        // with IllegalStateException.
        val (status, body) = phone.call("/noc-download", lockMapper.writeValueAsString(NOCDownloadRequest(onMobileDevice)))
        check(status == 200) { "noc-download: $status" }
        // Needs a non-null body. Delete ids are kept for all locks, while add payloads are cut to
        // those whose lockId equals this lock's.
        return body!!["delete"].map { it.asText().toULong() } to body["add"].filter { it["lockId"].asText().toULong() == lockId }
    }

    /** Derives the key from the server's public key exchange, then uploads the lock's own. */
    fun pair(): Pair<Int, JsonNode?> {
        // single() throws unless exactly one PUBLIC_KEY_EXCHANGE payload is addressed to this
        // lock.
        val exchange = download().second.single { it["classification"].asText() == "PUBLIC_KEY_EXCHANGE" }
        // This payload is read without decryption, since no key exists yet. Index 1 is the first
        // packet after the header.
        val serverKey = (parseBundle(Base64.getDecoder().decode(exchange["content"].asText()))[1].content as LockPublicKeyExchange).publicKeyBytes
        // Combines the lock's private key with the server's decoded public key, passing true as
        // the flag, and keeps the result in key.
        key = lockCrypto.secretKeyFromBytes(lockCrypto.deriveSecretKeyBytes(keyPair, lockCrypto.decodePublicKey(serverKey.toByteArray()), true))
        // The lock's own public key goes up unencrypted (opaque = false), because the server needs
        // it to reach the same secret.
        return upload(LockPublicKeyExchange(65, lockCrypto.encodePublicKey(keyPair.public as ECPublicKey).toUByteArray()), opaque = false)
    }

    /** The bundle of an opaque payload, decrypted with the lock's key. */
    fun open(noc: JsonNode): List<LockPacket> = parseBundle(lockCrypto.decrypt(Base64.getDecoder().decode(noc["content"].asText()), key))

    /** noc-upload of a bundle from this lock, encrypted with its key when opaque. */
    fun upload(vararg contents: LockPacketContent, opaque: Boolean = true, nocId: ULong = 1u): Pair<Int, JsonNode?> {
        // packetCount is a Byte taken from contents.size. More than 127 contents would wrap, since
        // Kotlin's toByte keeps only the low 8 bits.
        val bytes = serializePackets(LockBundleHeader(LockIdentificationType.LOCK, LockIdentificationType.MOBILE, LockIdentificationType.AUTHORITATIVE_SOURCE,
            lockId, mobileId, 0u, packetCount = contents.size.toByte()), *contents)
        // Encryption covers the whole serialized bundle, header included, and the opaque flag is
        // passed on in the payload.
        return uploadContent(Base64.getEncoder().encodeToString(if (opaque) lockCrypto.encrypt(bytes, key) else bytes), opaque, nocId)
    }

    // Takes content that is already Base64, so it can be called directly with any string. It
    // always sends a single payload, classified NONE.
    fun uploadContent(content: String, opaque: Boolean, nocId: ULong): Pair<Int, JsonNode?> = phone.call("/noc-upload",
        lockMapper.writeValueAsString(NOCUploadRequest(mutableListOf(NOCPayload(NOCPayloadClassification.NONE, lockId, nocId, opaque, content)))))
}

/** Gives the cred a 24-bit card number and, when door is given, access to it (during sched, or always). */
fun ServiceFixture.cardAndAccess(cred: Cred, door: Door?, sched: Sched? = null) = tx { s ->
    val format = BinaryFormat().apply {
        // 24 bits in all, matching the two elements below: 8 for facility code and 16 for card
        // number.
        minBits = 24; maxBits = 24; account = cred.account
        elements.add(FieldBinaryElement().apply { field = DataFormatField.FACILITY_CODE; numBits = 8 })
        elements.add(FieldBinaryElement().apply { field = DataFormatField.CRED_NUM; numBits = 16 })
    }.also { s.save(it) }
    // Works on this session's own copy of the cred, so the changes below are tracked by the
    // session rather than made on the instance passed in.
    val c = s.get(Cred::class.java, cred.unid) as Cred
    c.credTemplate.cardPinTemplate.dataLayout = BasicDataLayout().apply { dataFormat = format; account = cred.account }.also { s.save(it) }
    // 4660 fits the 16-bit card field (under 65536) and 18 fits the 8-bit facility field (under
    // 256).
    c.cardPin = CardPin().apply { credNum = BigInteger.valueOf(4660); facilityCode = 18 }
    // A null sched leaves the binding without a schedule, and a null door adds no binding at all.
    if (door != null) s.save(CredPrivBinding().apply { this.cred = c; devAsDoorAccessPriv = door; this.sched = sched })
}

/** A schedule of the cred's account: every day, all day. */
fun ServiceFixture.allDay(cred: Cred): Sched = tx { s ->
    Sched().apply {
        name = "All day"; account = cred.account
        // Keeps a reference to the Sched, because inside the nested apply `this` is the
        // SchedElement.
        val sched = this
        elements.add(SchedElement().apply {
            // Covers 00:00 to 23:59 on every SchedDay entry.
            this.sched = sched; start = Dates.buildSqlTime(0, 0, 0); stop = Dates.buildSqlTime(23, 59, 0); schedDays.addAll(SchedDay.entries)
        })
    }.also { s.save(it) }
}

/**
 * Loads every MobileDevice row and filters in memory. single() throws unless exactly one matches
 * the phone's mobileId as a Long.
 */
fun ServiceFixture.mobileDevice(phone: ServiceFixture.Phone, session: org.hibernate.Session): MobileDevice =
    session.createCriteria(MobileDevice::class.java).list().map { it as MobileDevice }.single { it.mobileId == phone.mobileId.toLong() }

/** Runs block with a Context that keeps what is given to json(), and answers that, decrypted by the phone. */
fun ServiceFixture.Phone.jsonOf(block: (Context) -> Unit): JsonNode {
    // Set by the proxy when json() is called, and read after block returns.
    var result: Any? = null
    // A dynamic proxy over Context: only json is answered, returning the proxy itself, and any
    // other method throws UnsupportedOperationException. So block must use nothing else.
    val ctx = Proxy.newProxyInstance(Context::class.java.classLoader, arrayOf(Context::class.java)) { proxy, method, args ->
        if (method.name == "json") { result = args[0]; proxy } else throw UnsupportedOperationException(method.name)
    } as Context
    block(ctx)
    // Fails if json was never called or was given something other than a JweContentContainer.
    val jwe = (result as MobileCredCloudApiPublisher.JweContentContainer).jweContent
    // Decrypts with the phone's private key and checks the signature with the server's key, which
    // must already be set on the phone.
    return lockMapper.readTree(JWECrypto().verifySignatureAndDecrypt(keyPair.private as ECPrivateKey, serverKey!!, jwe))
}

/**
 * Ordered by ascending unid, so tests can compare events by position.
 */
fun ServiceFixture.evts(door: Door): List<Evt> = tx { s ->
    s.createCriteria(Evt::class.java).add(Restrictions.eq("evtDevRef.unid", door.unid)).addOrder(Order.asc("unid")).list().map { it as Evt }
}

/**
 * associate keeps the last value if one aspect appears in more than one row.
 */
fun ServiceFixture.aspects(door: Door): Map<DevAspect, String?> = tx { s ->
    s.createCriteria(DevAspectState::class.java).add(Restrictions.eq("devUnid", door.unid)).list().map { it as DevAspectState }.associate { it.devAspect to it.value }
}
