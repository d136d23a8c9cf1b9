package z9.mobilecred.cloudapi

import io.javalin.http.Context

import org.apache.commons.codec.binary.Base64
import org.joda.time.DateTime

import z9.config.IdentityConfig
import z9.db.DbChange
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.SessionHolder
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommOfflineReasonDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.DataDelta
import z9.db.devstatedelta.PairingStateDelta
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.z9lockio.crypto.Z9LockCrypto
import z9.meta.ObjectModel
import z9.obfuscation.Obfuscate
import z9.om.cred.encryptionkeys.EncryptionKey
import z9.om.cred.encryptionkeys.EncryptionKeyRef
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.state.PairingState
import z9.om.dev.types.Door
import z9.om.mobile.MobileDevice
import z9.protocol_kotlin.BasicDeserializer
import z9.protocol_kotlin.BasicSerializer
import z9.util.Bytes
import z9.util.NullSafe
import z9.webserver.BadRequestException
import z9.webserver.NotFoundException
import z9.webserver.rebranding.RebrandingPackage
import z9.xml.DoorRef
import z9.xml.EncryptionKeyRefRef

@Obfuscate
class MobileCredCloudApiPublisher : DriverBase() {

    private lateinit var identityConfig: IdentityConfig
    private val z9LockCrypto: Z9LockCrypto? = Z9LockCrypto.INSTANCE()
    private lateinit var nocPayloadTracker: NOCPayloadTracker
    private var executor : RoundRobinScheduledExecutorService? = null
    private lateinit var doorStatesBackingStore: DoorStatesBackingStore
    private val MAX_PROTOCOL_SERIALIZED_LEN: Int

    private fun fromOpaqueContentBase64(opaqueContentEncryptedBase64: String, door: Door, session: org.hibernate.Session): MutableList<z9.drivers.z9lockio.protocol.LockPacket> {
        if (logger.isTraceEnabled) logger.trace(logPrefix(door) + "fromOpaqueContentBase64: " + opaqueContentEncryptedBase64)
        val opaqueContentEncrypted = Base64().decode(opaqueContentEncryptedBase64)
        if (logger.isTraceEnabled) logger.trace(logPrefix(door) + "opaqueContentEncrypted: " + Bytes.toHexString(opaqueContentEncrypted))
        // When z9LockCrypto is null, the opaque content is parsed as it arrives, with no
        // decryption.
        val opaqueContentDecrypted: ByteArray = if (z9LockCrypto != null) {
            try {
                val key = z9LockCrypto.getLockSecretKey(door, dbFacade, session, identityConfig)
                z9LockCrypto.decrypt(opaqueContentEncrypted, key)
            } catch (e: Exception) {
                // The door reference is added so key lookup and decrypt failures can be traced to
                // one lock. The cause is kept.
                throw Exception("Unable to get EncryptionKey and/or decrypt for " + DoorRef(door) + ": " + e, e)
            }
        } else {
            opaqueContentEncrypted
        }
        if (logger.isTraceEnabled) logger.trace(logPrefix(door) + "opaqueContentDecrypted: " + Bytes.toHexString(opaqueContentDecrypted))
        val deserializer = BasicDeserializer(opaqueContentDecrypted, 0, opaqueContentDecrypted.size)
        val ret = mutableListOf<z9.drivers.z9lockio.protocol.LockPacket>()
        try {
            // The payload is a bundle header packet followed by exactly packetCount packets. The
            // header stays first in the returned list.
            val lockPacketBundleHeader = z9.drivers.z9lockio.protocol.LockPacket()
            lockPacketBundleHeader.deserialize(deserializer)
            ret.add(lockPacketBundleHeader)
            // If the first packet's content is not a LockBundleHeader, the cast throws, the hex is
            // logged below, and the error is rethrown.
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

    private fun toTransparentContentBase64(objs: List<z9.protocol_kotlin.ProtocolSerializable>): String {
        // Everything in objs must fit in MAX_PROTOCOL_SERIALIZED_LEN bytes, because the buffer is
        // allocated once per call.
        val bufSz = MAX_PROTOCOL_SERIALIZED_LEN
        val buf = ByteArray(bufSz)
        val serializer = BasicSerializer(buf, 0, bufSz)
        objs.forEach {
            it.serialize(serializer)
        }
        // Flush before reading curPos so buffered bytes are counted. Only the written prefix of
        // the fixed buffer is encoded.
        serializer.flush()
        val transparentContent = buf.sliceArray(0 until serializer.curPos)
        return transparentContent.toBase64()
    }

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
            // The offset is taken before each packet, so the warning points at the start of the
            // packet that failed to parse.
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

    override fun doorForget_singleDev(sessionHolder: SessionHolder, door: Door) {
        doorForgetInternal(sessionHolder, door, null)
    }

    private fun doorForgetInternal(sessionHolder: SessionHolder, door: Door, mobileDevice: MobileDevice?) {
        val session = sessionHolder.getOrOpenSession()

        DbFacade.beginTransactionIfNotActive(session)

        val door2 = session.get(Door::class.java, door.getUnid()) as Door?
                ?: throw Exception("Door not found with unid=" + door.getUnid())
        val logPrefix = logPrefix(door)
        logger.info(logPrefix + "doorForget_singleDev: " + DoorRef(door2))

        // A door with no encryption key ref is treated as already unpaired, so nothing is cleared
        // and no event is saved.
        if (door2.doorConfig.encryptionKeyRef != null) {
            nocPayloadTracker.clearByDoor(door2)

            // The key is loaded through the ref before the ref is deleted, since the ref is the
            // only path to it here.
            val encryptionKeyRef = session.load(z9.om.cred.encryptionkeys.EncryptionKeyRef::class.java, door2.doorConfig.encryptionKeyRef.getUnid()) as z9.om.cred.encryptionkeys.EncryptionKeyRef
            var encryptionKey: EncryptionKey? = null
            // Only keys kept in the "DB" keystore have a row to delete. Keys held elsewhere just
            // lose their ref.
            if (NullSafe.equals(encryptionKeyRef.keystoreIdentifier, "DB")) {
                encryptionKey = dbFacade.loadEncryptionKey(session, encryptionKeyRef)
            }

            logger.info(logPrefix + "doorForget_singleDev: clearing identityKey (ref): " + DoorRef(door))
            door2.doorConfig.encryptionKeyRef = null

            logger.info(logPrefix + "doorForget_singleDev: deleting: " + EncryptionKeyRefRef(encryptionKeyRef))
            session.delete(encryptionKeyRef)

            if (encryptionKey != null) {
                logger.info(logPrefix + "doorForget_singleDev: deleting: " + z9.xml.EncryptionKeyRef(encryptionKey))
                session.delete(encryptionKey)
            }

            val doorStatesBackingStoreEntry = doorStatesBackingStore.getOrCreate(door)
            // Clearing lastEvtBatch means a later re-pair starts as not recently seen, and so as
            // offline.
            doorStatesBackingStore.getOrCreate(door).lastEvtBatch = null
            doorStatesBackingStore.put(doorStatesBackingStoreEntry)
            updateDoorDevState(door, session)

            val b = EvtBuilder().dev(door).evtCode(z9.om.evt.EvtCode.DOOR_UNPAIRED)
            // doorForget_singleDev passes a null mobileDevice, so the event is saved without a
            // mobile device.
            applyMobileDeviceCredAndCredHolderToEvt(b, mobileDevice, door, session)
            dbFacade.saveEvt(logPrefix, session, b)
        }
    }

    override fun onDbChanges(changes: List<DbChange>) {
        // While executor is null, changes are not submitted.
        executor?.submit(null, DbChangesRunnable(changes))
    }

    /**
     * Derives pairing, comm, offline reason, encryption and last comm aspects from the key ref and
     * the last event batch time, then writes them in one call.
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
            val doorState = doorStatesBackingStore.get(door.unid)
            val lastCommTime_long: Long? = doorState?.lastEvtBatch
            // online only if an event batch arrived within the last 24 hours
            val recentlySeen = lastCommTime_long != null && System.currentTimeMillis() - lastCommTime_long.toLong() < 24 * 60 * 60 * 1000
            // 24 hours is 86,400,000 ms. A batch 25 hours old makes a paired door OFFLINE with a
            // null reason.
            if (recentlySeen) {
                commState = CommState.ONLINE
                commOfflineReason = null
                commEncryptionState = CommEncryptionState.ENCRYPTED
                if (lastCommTime_long != null) lastCommStr = DateTime(lastCommTime_long).toString(ObjectModel.ISO_DATE_FORMAT)
            } else {
                // Encryption state and last comm stay null here, so those aspects are written as
                // null.
                commState = CommState.OFFLINE
                commOfflineReason = null // we do not know - may be offline for some other reason
            }
        } else {
            pairingState = PairingState.UNPAIRED
            commState = CommState.OFFLINE
            // An unpaired door is always OFFLINE with reason UNPAIRED.
            commOfflineReason = CommOfflineReason.UNPAIRED
        }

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

    private fun getLockId(door: Door): ULong {
        try {
            // externalId must be a decimal unsigned 64-bit value. For example, "-1" or any value
            // above 18446744073709551615 fails.
            return door.externalId.toULong()
        } catch (e: NumberFormatException) {
            throw UnconvertableDomainObjectException("Unable to convert externalId to ULong: " + door.externalId +
            " for " + DoorRef(door))
        }
    }

    private fun rebrandingPackage(ctx: Context, rebrandingCodeStr: String) {
        val rebrandingCode = try {
                // A code that is not an integer yields a 400, and an unknown code yields a 404.
                rebrandingCodeStr.toInt()
            } catch (e: Exception) {
                throw BadRequestException("Invalid form parameter: rebrandingCode: " + e)
            }
          logger.info("get: " + ctx.path() + ", rebrandingCode=" + rebrandingCode)
          val rebrandingMap = daemonGlobals.rebrandingPackageMgr.getRebrandingPackage(rebrandingCode)
            ?: throw NotFoundException("Rebranding package not found for rebrandingCode=" + rebrandingCode)
          // Only zip-backed packages can be served. Any other loader fails the request.
          val zipLoader = when (val x = rebrandingMap.loader) {
            is RebrandingPackage.ZipLoader -> x
            else -> throw Exception("Unexpected loader: " + x)
          }
          val file = zipLoader.file
          // The whole package file is read into memory before it is sent.
          val bytes = file.readBytes()
          ctx.result(bytes)
          ctx.contentType("application/zip")
          ctx.status(200)
    }
}
