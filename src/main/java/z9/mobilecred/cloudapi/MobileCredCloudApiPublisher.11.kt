package z9.mobilecred.cloudapi

import java.security.KeyFactory
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import z9.config.IdentityConfig
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.drivers.DriverBase
import z9.drivers.SkipDomainObjectException
import z9.drivers.access.AccessTransaction
import z9.drivers.access.dataformat.smart.KeystoreKeyLookup
import z9.drivers.z9lockio.crypto.Z9LockCrypto
import z9.drivers.z9lockio.protocol.LockPublicKeyExchange
import z9.obfuscation.Obfuscate
import z9.om.ObjPropertyAuto
import z9.om.cred.encryptionkeys.EncryptionKey
import z9.om.cred.encryptionkeys.EncryptionKeyRef
import z9.om.dev.types.Door
import z9.om.evt.EvtCode
import z9.om.mobile.MobileDevice
import z9.protocol_kotlin.BasicSerializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.util.NullSafe
import z9.webserver.BadRequestException
import z9.webserver.NotFoundException
import z9.xml.CredHolderRef
import z9.xml.DoorRef
import z9.xml.EncryptionKeyRefRef

@Obfuscate
class MobileCredCloudApiPublisher : DriverBase() {
    private lateinit var identityConfig: IdentityConfig
    private lateinit var keystoreKeyLookup: KeystoreKeyLookup

    private val z9LockCrypto: Z9LockCrypto? = Z9LockCrypto.INSTANCE()

    private lateinit var doorStatesBackingStore: DoorStatesBackingStore


    private var VERIFY_Z9_LOCK_ENCRYPTION_BY_DECRYPTING = true

    private val MAX_PROTOCOL_SERIALIZED_LEN = 500

    private fun onLockPublicKeyExchange(
        lockPublicKeyExchange: LockPublicKeyExchange,
        door: Door,
        session: Session,
        mobileDevice: MobileDevice?
    ) {
        logger.info("${logPrefix(door)}onLockPublicKeyExchange: ${DoorRef(door)}, numPublicKeyBytes=${lockPublicKeyExchange.numPublicKeyBytes}")

        // Pairing happens only once per door. A later key exchange for a door that already has an
        // encryptionKeyRef is ignored, so it cannot replace the stored lock key.
        if (door.doorConfig.encryptionKeyRef != null) {
            logger.warn("${logPrefix(door)}onLockPublicKeyExchange: ${DoorRef(door)}: already has encryptionKeyRef, ignoring")
            return
        } else {
            logger.info("${logPrefix(door)}onLockPublicKeyExchange: ${DoorRef(door)}: unpaired (no encryptionKeyRef yet), proceeding")
        }

        // One random identifier links the EncryptionKey row to its EncryptionKeyRef, which repeat
        // the same algorithm, size and account.
        val keyIdentifier = UUID.randomUUID().toString()


        // The key is decoded before the transaction starts, so malformed key bytes fail before
        // anything is saved. The !! throws if INSTANCE() returned null.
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
        encryptionKeyRef.keystoreIdentifier = "DB"
        encryptionKeyRef.account = door.account
        session.save(encryptionKeyRef)

        logger.info("${logPrefix(door)}onLockPublicKeyExchange: ${DoorRef(door)}: saved ${EncryptionKeyRefRef(encryptionKeyRef)}")

        logger.info("${logPrefix(door)}onLockPublicKeyExchange: ${DoorRef(door)}: updating Door to reference ${EncryptionKeyRefRef(encryptionKeyRef)}")
        // The door must reference the new key before updateDoorDevState and the DOOR_PAIRED event
        // run.
        door.doorConfig.encryptionKeyRef = encryptionKeyRef

        // Pairing resets lastEvtBatch in this door's state and stores the state back.
        val doorState = doorStatesBackingStore.getOrCreate(door)
        doorStatesBackingStore.getOrCreate(door).lastEvtBatch = null
        doorStatesBackingStore.put(doorState)

        updateDoorDevState(door, session)

        // save the DOOR_PAIRED Evt
        val b = EvtBuilder()
            .dev(door)
            .evtCode(EvtCode.DOOR_PAIRED)
        applyMobileDeviceCredAndCredHolderToEvt(b, mobileDevice, door, session)
        dbFacade.saveEvt(logPrefix(door), session, b)

        // Persists the door's new encryptionKeyRef.
        session.update(door)
    }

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

            // Only cred holders in the door's account are considered. A null account on either
            // side also skips the holder.
            if ((credHolderAccountUnid == null) || (doorAccountUnid == null) || (credHolderAccountUnid != doorAccountUnid)) {
                logger.warn("${logPrefix(door)}applyMobileDeviceCredAndCredHolderToEvt: ${CredHolderRef(credHolder)} account does not match ${DoorRef(door)} account, skipping")
                continue
            }

            val creds = credHolder.creds ?: listOf()
            val z9LockCreds = creds.filter { isZ9LockCred(it) }

            val adminCred = z9LockCreds.firstOrNull { NullSafe.equals(AccessTransaction.getDoorAccessModifiers(it).administrator, true) }
            // An administrator cred is preferred. Otherwise the first Z9 lock cred is used, and it
            // may be null.
            val cred = adminCred ?: z9LockCreds.firstOrNull() // prefer an admin cred
            candidates.add(PairEvtCredHolderCandidate(credHolder, cred, adminCred != null))
        }

        // If no candidate is selected, the event carries no cred or cred holder.
        val best = selectPairEvtCredHolderCandidate(candidates) ?: return

        val cred = best.z9LockCred
        if (cred != null) {
            b.credAndCredHolder(cred)
        } else {
            // With no Z9 lock cred, the event records only the cred holder.
            b.credHolder(best.credHolder)
        }
    }

    private fun findMobileDevice(mobileId: String, session: Session): MobileDevice? {
        // The mobileId must be an unsigned decimal number, because toULong throws on anything
        // else. uniqueResult fails if more than one device matches.
        return session.createCriteria(MobileDevice::class.java)
            .add(Restrictions.eq(ObjPropertyAuto.MobileDevice.mobileId.propertyName, mobileId.toULong()))
            .uniqueResult() as MobileDevice?
    }

    private fun loadMobileDevice(mobileId: String, session: Session): MobileDevice {
        val mobileDevice = findMobileDevice(mobileId, session)
        if (mobileDevice == null) {
            logger.warn("MobileDevice not found with mobileId=$mobileId")
            throw NotFoundException()
        }
        return mobileDevice
    }

    private fun loadOurPrivateKey(): ECPrivateKey {

        try {
            val keystoreKeyLookup = this.keystoreKeyLookup ?: throw Exception("No KeystoreLookup")

            val ourPrivateKey = keystoreKeyLookup.lookupPrivateKey(null, "mykey")
                ?: throw Exception("Unable to get (our) private key")

            // The cast fails if the "mykey" entry is not an EC key. Any failure goes through
            // rethrow.
            return ourPrivateKey as ECPrivateKey
        } catch (t: Throwable) {
            throw rethrow(t)
        }
    }

    private fun loadMobileDevicePublicKey(mobileDevice: MobileDevice, session: Session): ECPublicKey {
        try {
            if (mobileDevice.publicKey == null) {
                throw BadRequestException("No publicKey for MobileDevice")
            }

            val mobileDeviceEncryptionKey = dbFacade.loadEncryptionKey(session, mobileDevice.publicKey)
                ?: throw Exception("EncryptionKey not found")

            // This must be exactly "PUBLIC_EC_secp256r1". Keys saved by pairing use "PUBLIC_EC"
            // and are rejected here.
            if (mobileDeviceEncryptionKey.algorithm != "PUBLIC_EC_secp256r1")
                throw BadRequestException("Missing or incorrect algorithm for publicKey")

            val size = mobileDeviceEncryptionKey.size
            if ((size == null) || (size != 256))
                throw BadRequestException("Missing or incorrect size for publicKey")

            if (mobileDeviceEncryptionKey.keyIdentifier == null)
                throw BadRequestException("Missing keyIdentifier for publicKey")

            // Only keys registered with the MOBILE_DEVICE_ prefix are accepted.
            if (!mobileDeviceEncryptionKey.keyIdentifier.startsWith("MOBILE_DEVICE_"))
                throw BadRequestException("Incorrect keyIdentifier prefix for publicKey")

            val mobileDevicePublicKeyBytes = mobileDeviceEncryptionKey.bytes


            return try {
                // The bytes must be an X.509 SubjectPublicKeyInfo encoding. A parse failure
                // becomes a BadRequestException.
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

    private fun toOpaqueContentBase64(
        opaqueContentObjects: List<ProtocolSerializable>,
        door: Door,
        session: Session
    ): String {
        try {
            // The buffer is fixed at MAX_PROTOCOL_SERIALIZED_LEN (500) bytes, so all objects
            // together must serialize within that limit.
            val tmpBytes = ByteArray(MAX_PROTOCOL_SERIALIZED_LEN)
            val tmpBytesSerializer = BasicSerializer(tmpBytes, 0, MAX_PROTOCOL_SERIALIZED_LEN)
            for (o in opaqueContentObjects) {
                o.serialize(tmpBytesSerializer)
            }
            tmpBytesSerializer.flush()
            // Call flush before reading curPos. Only the first curPos bytes are content, so 120
            // bytes written gives a 120-byte array and not 500.
            val opaqueContentUnencrypted = tmpBytes.sliceArray(0 until tmpBytesSerializer.curPos)
            val opaqueContentEncrypted: ByteArray?;
            if (z9LockCrypto != null) {
                try {
                    val lockSecretKey = z9LockCrypto.getLockSecretKey(door, dbFacade, session, identityConfig)

                    opaqueContentEncrypted = z9LockCrypto.encrypt(opaqueContentUnencrypted, lockSecretKey)


                    // Round-trip check: a decrypt that does not reproduce the plaintext throws
                    // inside the try, so the door is skipped via SkipDomainObjectException.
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
                // With no Z9LockCrypto instance, the serialized bytes are published unencrypted.
                opaqueContentEncrypted = opaqueContentUnencrypted
            }

            return opaqueContentEncrypted.toBase64()

        } catch (t: Throwable) {
            throw rethrow(t)
        }
    }

}
