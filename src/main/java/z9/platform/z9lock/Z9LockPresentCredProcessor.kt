/*
 * Turns a BLE_Z9_LOCK credential presented at a device into a PresentCredProcessorResult.
 * onPresentCred first finds the door, which is either the device or its logical parent. It reads
 * an outer LockBundleHeader packet and then an opaque-content packet from the credential bytes,
 * and decrypts the opaque bytes with the door's lock key from Z9LockCrypto. The plaintext must
 * hold a LockBundleHeader announcing one packet, followed by a LockCredAuthorization. The
 * credential bits become a BitBuffer, and the credential's unid is looked up in the Hibernate
 * session to attach cred and cred holder references when they exist.
 */
package z9.platform.z9lock

import java.io.ByteArrayInputStream
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import z9.config.KeystoreConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.access.dataformat.BitBuffer
import z9.drivers.z9lockio.crypto.Z9LockCrypto
import z9.drivers.z9lockio.protocol.LockBundleHeader
import z9.drivers.z9lockio.protocol.LockCredAuthorization
import z9.drivers.z9lockio.protocol.LockOpaqueContent
import z9.drivers.z9lockio.protocol.LockPacket
import z9.lock.virtual.streams.Z9LockIOProtocolInputStreamImpl
import z9.meta.ObjectModel
import z9.om.cred.Cred
import z9.om.cred.CredTechnology
import z9.om.dev.Dev
import z9.om.dev.DevType
import z9.om.dev.actions.PresentCredDevActionParams
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.EvtCredHolderRef
import z9.om.evt.EvtCredRef
import z9.platform.PresentCredProcessor
import z9.platform.PresentCredProcessorResult
import z9.protocol_kotlin.BasicDeserializer
import z9.xml.DevRef
import z9.xml.DoorRef

/**
 * Top-level and internal, so any code in this module can log under this class's logger name.
 */
internal val logger: Logger =
    LogManager.getLogger(Z9LockPresentCredProcessor::class.java)

class Z9LockPresentCredProcessor : PresentCredProcessor {

    //region presentCred() > properties
    // =================================
    private val z9LockCrypto: Z9LockCrypto?

    init {
        // The crypto helper is fetched once per processor instance; a null result is only reported
        // later, when a credential is processed.
        this.z9LockCrypto = Z9LockCrypto.INSTANCE()
    }
    //endregion presentCred() > properties

    /**
     * Decodes a BLE_Z9_LOCK credential: a LockBundleHeader packet followed by a packet whose
     * encrypted opaque bytes hold a LockBundleHeader and a LockCredAuthorization.
     */
    override fun onPresentCred(
        controller: Controller?,
        dbFacade: DbFacade,
        session: Session,
        dev: Dev,
        params: PresentCredDevActionParams,
        daemonGlobals: Z9DaemonGlobals,
        keystoreConfig: KeystoreConfig?,
        logPrefix: String
    ): PresentCredProcessorResult {

        logger.info("${logPrefix}onPresentCred ${DevRef(dev)}")

        // Bad input (wrong technology, missing or empty contents) throws, while a missing door or
        // key below returns a false result with a message instead.
        if (params.credTechnology != CredTechnology.BLE_Z9_LOCK) {
            throw IllegalArgumentException("CredTechnology must be BLE_Z9_LOCK: ${params.credTechnology}")
        }
        val credContents = params.credContents
        if (credContents == null || credContents.isEmpty()) {
            throw IllegalArgumentException("CredContents must not be empty")
        }

        logger.info("${logPrefix}onPresentCred: ${DevRef(dev)}: ${credContents.size} bytes")

        // The door is either the device itself or its logical parent when that parent is a door;
        // any other device yields a false result and nothing is decoded.
        val door = if (dev.devType == DevType.DOOR) {
            ObjectModel.proxySafeCast(dev, Door::class.java)
        } else if ((dev.logicalParent != null) && (dev.logicalParent.devType == DevType.DOOR)) {
            ObjectModel.proxySafeCast(dev.logicalParent, Door::class.java)
        } else {
            return PresentCredProcessorResult(
                false,
                "No Door found for dev: $dev"
            )
        }
        logger.info("${logPrefix}onPresentCred: ${DoorRef(door)}")

        // Only the presence of a key reference is checked here; the key itself is resolved later
        // by getLockSecretKey.
        if (door.doorConfig.encryptionKeyRef == null) {
            return PresentCredProcessorResult(
                false,
                "No encryption key found for door: ${DoorRef(door)}"
            )
        }

        val z9LockCrypto = this.z9LockCrypto ?: throw Exception("z9LockCrypto is null")

        // Each read() on this stream yields the next LockPacket parsed from credContents, or null
        // when none follows, so the two reads below must come in this order.
        val inputStream = Z9LockIOProtocolInputStreamImpl(ByteArrayInputStream(credContents), logPrefix)

        //region headerPacket
        // ===================

        val headerPacket = inputStream.read() ?: throw Exception("Expected headerPacket, got null")

        // The outer header is only checked for its content type; none of its fields are used
        // further.
        logger.info("${logPrefix}onPresentCred: " + "${DoorRef(door)}: headerPacket: $headerPacket")

        // 40 = LockBundleHeader content type
        if (headerPacket.content.contentType != LockBundleHeader.DISCRIMINATOR) {
            throw Exception("Expected LockBundleHeader, got ${headerPacket.content.contentType}")
        }

        //endregion headerPacket

        //region contentPacket
        // ====================

        val contentPacket = inputStream.read() ?: throw Exception("Expected contentPacket, got null")

        // The content of this packet is cast to LockOpaqueContent next; any other content type
        // makes the cast throw ClassCastException.
        logger.info("${logPrefix}onPresentCred: ${DoorRef(door)}: contentPacket: $contentPacket")

        //region contentPacket > decrypting
        // =================================

        // ------------------------------------------------------------
        // decrypt contentPacket.content opaque bytes -> next packet
        // ------------------------------------------------------------

        val opaqueContent = contentPacket.content as LockOpaqueContent

        // Only the first numOpaqueBytes entries are decrypted, e.g. a count of 48 keeps indices 0
        // to 47; a count larger than opaqueBytes makes slice throw.
        val opaqueContentBytes = with(opaqueContent) {
            opaqueBytes.slice(0 until numOpaqueBytes).toUByteArray().toByteArray()
        }

        // The key depends on the door; identityConfig must be set, or the non-null assertion
        // throws NullPointerException.
        val lockSecretKey = z9LockCrypto.getLockSecretKey(
            door,
            dbFacade,
            session,
            daemonGlobals.daemonConfig.identityConfig!!
        )

        // The decrypted bytes are parsed as plain LockPacket bytes with no further framing.
        val decryptedBytes = z9LockCrypto.decrypt(opaqueContentBytes, lockSecretKey)

        //endregion contentPacket > decrypting

        //region contentPacket > decrypting > LockPacket > LockBundleHeader packet

        val deserializer = BasicDeserializer(decryptedBytes, 0, decryptedBytes.size)

        // Deserializing this packet moves the shared deserializer forward, so the next packet is
        // read from the first byte after this header.
        val decryptedPacketBundleHeaderPacket = LockPacket()
        decryptedPacketBundleHeaderPacket.deserialize(deserializer)

        val decryptedLockBundleHeader = decryptedPacketBundleHeaderPacket.content as LockBundleHeader

        // The inner header must announce exactly one following packet, the authorization; any
        // other count aborts with an exception.
        if (decryptedLockBundleHeader.packetCount.toInt() != 1) {
            throw Exception("Expected packetCount 1, got ${decryptedLockBundleHeader.packetCount.toInt()}")
        }

        //endregion contentPacket > decrypting > LockPacket > LockBundleHeader packet

        //region contentPacket > decrypting > LockPacket > packet

        val decryptedlockPacket = LockPacket()
        // This read continues from where the header ended, on the same deserializer; bytes left
        // after this packet are not examined.
        decryptedlockPacket.deserialize(deserializer)

        val lockCredAuthorization = decryptedlockPacket.content as LockCredAuthorization

        logger.info("${logPrefix}onPresentCred: ${DoorRef(door)}: lockCredAuthorization: $lockCredAuthorization")

        //endregion contentPacket > decrypting > LockPacket > packet

        //endregion contentPacket

        //region lockCred
        // ===============

        val lockCred = lockCredAuthorization.cred

        val credBytes = lockCred.credBytes.toByteArray()

        // The bit length drops the unused trailing bits of the last byte, e.g. 5 cred bytes with 3
        // trim bits give 5 * 8 - 3 = 37 bits.
        val bitBuffer = BitBuffer(credBytes, lockCred.numCredBytes.toInt() * 8 - lockCred.trimBitsInLastCredByte.toInt())

        logger.info("${logPrefix}onPresentCred: ${DoorRef(door)}: ${bitBuffer.toBinaryString()}")

        //endregion lockCred

        //region cred lookup
        // ==================

        val credUnid: Int = lockCred.unid.toInt()

        // Both references stay null when the unid is 0, the cred is not found, or it has no
        // holder, and the result still carries the bit buffer.
        var evtCredRef: EvtCredRef? = null
        var evtCredHolderRef: EvtCredHolderRef? = null

        // A unid of 0 means the authorization names no stored cred, so no lookup is done.
        if( credUnid != 0 ) {

            // Session.find returns null when no Cred row has this id, which is logged as a warning
            // rather than failing the presentation.
            val cred = session.find(Cred::class.java, credUnid)

            if (cred == null) {
                logger.warn("${logPrefix}onPresentCred: ${DoorRef(door)}: cred not found for unid: $credUnid")
            } else {
                evtCredRef = EvtCredRef(cred)
                logger.info("${logPrefix}onPresentCred: ${DoorRef(door)}: cred: $evtCredRef")

                val credHolder = cred.credHolder

                if (credHolder == null) {
                    logger.info("${logPrefix}onPresentCred: ${DoorRef(door)}: no credHolder for cred: $evtCredRef")
                } else {
                    evtCredHolderRef = EvtCredHolderRef(credHolder)
                    logger.info("${logPrefix}onPresentCred: ${DoorRef(door)}: $evtCredRef credHolder: $evtCredHolderRef")
                }
            }
        } else {
            logger.info("${logPrefix}onPresentCred: ${DoorRef(door)}: credUnid is 0")
        }

        //endregion cred lookup

        return PresentCredProcessorResult(
            evtCredRef,
            evtCredHolderRef,
            bitBuffer
        )
    }
}
