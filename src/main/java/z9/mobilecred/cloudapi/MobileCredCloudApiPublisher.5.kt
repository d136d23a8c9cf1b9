package z9.mobilecred.cloudapi

import io.javalin.http.Context
import java.io.Serializable
import java.security.interfaces.ECPublicKey
import java.util.Date
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import org.apache.commons.codec.binary.Base64
import org.hibernate.Session
import org.hibernate.criterion.Criterion
import org.hibernate.criterion.Restrictions
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.mobilecred.cloudapi.crypto.JWECrypto
import z9.mobilecred.cloudapi.data.RegisterMobileDeviceResult
import z9.obfuscation.Obfuscate
import z9.om.Account
import z9.om.ObjPropertyAuto
import z9.om.cred.encryptionkeys.EncryptionKey
import z9.om.cred.encryptionkeys.EncryptionKeyRef
import z9.om.credholder.CredHolder
import z9.om.dev.DevMod
import z9.om.mobile.MobileDevice
import z9.om.mobile.MobileOS
import z9.util.Bytes
import z9.util.NullSafe
import z9.webapp.auth.OTPMgr
import z9.webserver.BadRequestException
import z9.webserver.HttpStatusCodeException
import z9.xml.CredHolderRef
import z9.xml.EncryptionKeyRefRef

@Obfuscate
class MobileCredCloudApiPublisher : DriverBase() {

    companion object {
        /**
         * Private and false here, so DOOR_Z9IO_DIRECT stays out of the lock criterion unless this
         * is changed.
         */
        private var SUPPORT_Z9IO_DIRECT: Boolean = false

    }

    private lateinit var publicKey: ECPublicKey
    private val jweCrypto = JWECrypto()

    private lateinit var pkocEnrollmentHandler : PkocEnrollmentHandler

    private lateinit var aliroEnrollmentHandler : AliroEnrollmentHandler

    private lateinit var otpMgr : OTPMgr

    private fun registerMobileDevice(ctx: Context, byProxy: Boolean) {
        var logPrefix = ""
        val os     = try { ctx.formParam("os")?.let { MobileOS.valueOf(it) } } catch (e : Exception) { throw BadRequestException("Invalid form parameter: os: $e") }
        val language = ctx.formParam("language")
        val mobileIdStr = ctx.formParam("mobileId") ?: throw BadRequestException("Missing form parameter: mobileId")
        // Parsed as unsigned and then reinterpreted as signed, so every 64-bit value fits. For
        // example, "18446744073709551615" is stored as -1. A leading "-" or any non-digit is
        // rejected.
        val mobileIdAsLong = try { mobileIdStr.toULong().toLong() } catch (e: Exception) { throw BadRequestException("mobileId is not a valid 64-bit number") }
        val phoneNumber = ctx.formParam("phoneNumber")
        logPrefix = logPrefix(phoneNumber)
        // A proxied registration skips the OTP check and does not require a phoneNumber, so
        // phoneNumber can be null from here on.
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
        val mobileDevicePublicKeyBytes = try { Base64().decode(mobileDevicePublicKeyBase64) } catch (e : Exception) { throw BadRequestException("Invalid base-64 form parameter: publicKey: $e") }
        // This decode only checks that the text forms a usable EC public key and discards the
        // result. The stored bytes are the raw base-64 decode from the line above.
        try { jweCrypto.decodePublicKeyFromBase64(mobileDevicePublicKeyBase64) } catch (e : Exception) { throw BadRequestException("Unable to decode/generate public key from form parameter: publicKey: $e") }
        logger.info("${logPrefix}registerMobileDevice: post: ${ctx.path()}")
        val session = dbFacade.openSession()
        try {
            DbFacade.beginTransactionIfNotActive(session)
            // The keyIdentifier uses the raw string, not the parsed number. So "007" and "7" give
            // the same mobileId but different keyIdentifiers ("MOBILE_DEVICE_007" and
            // "MOBILE_DEVICE_7").
            val encryptionKey = EncryptionKey("PUBLIC_EC_secp256r1", 256, "MOBILE_DEVICE_$mobileIdStr", mobileDevicePublicKeyBytes)
            val existingMobileDevicesWithSameMobileId = session.createCriteria(MobileDevice::class.java).add(Restrictions.eq(ObjPropertyAuto.MobileDevice.mobileId.propertyName, mobileIdAsLong)).list() as List<MobileDevice>
            // Re-registering is idempotent only if os, phoneNumber and key all match; language is
            // not compared. This branch neither writes nor commits, and a mismatch gives 400.
            if (existingMobileDevicesWithSameMobileId.isNotEmpty()) {
                val existing = existingMobileDevicesWithSameMobileId[0]
                var anyChangeFromExisting = false
                if (existing.os != os) {
                    logger.warn("${logPrefix}registerMobileDevice: Existing os does not match: existing=${existing.os} submitted=${os}")
                    anyChangeFromExisting = true
                }
                if (existing.phoneNumber != phoneNumber) {
                    logger.warn("${logPrefix}registerMobileDevice: Existing phoneNumber does not match: existing=${existing.phoneNumber} submitted=${phoneNumber}")
                    anyChangeFromExisting = true
                }
                var existingEncryptionKey : EncryptionKey? = null
                if (existing.publicKey != null) { existingEncryptionKey = dbFacade.loadEncryptionKey(session, existing.publicKey) }
                // A device with no stored key ref always counts as changed. Because keyIdentifier
                // is compared, resending the same id with different digits (for example a leading
                // zero) is treated as a different key.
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
                val validationErrors = dbFacade.dbMgr.validateAndLog(logger, encryptionKey)
                if (validationErrors > 0) {
                    logger.warn("${logPrefix}registerMobileDevice: Validation failed for EncryptionKey with keyIdentifier=${encryptionKey.keyIdentifier}, MobileDevice.mobileId=${mobileIdStr}")
                    throw BadRequestException("Validation failed")
                }
                // The phone number moves to the new device: each other device registered with it
                // is detached and deleted, along with its key and its credential holders' mobile
                // creds.
                val existingMobileDevicesWithSamePhoneNumberDifferentMobileId = session.createCriteria(MobileDevice::class.java)
                    .add(Restrictions.and(
                        Restrictions.eq(ObjPropertyAuto.MobileDevice.phoneNumber.propertyName, phoneNumber),
                        Restrictions.ne(ObjPropertyAuto.MobileDevice.mobileId.propertyName, mobileIdAsLong))
                    ).list() as List<MobileDevice>
                if (existingMobileDevicesWithSamePhoneNumberDifferentMobileId.isNotEmpty()) {
                    logger.info("${logPrefix}registerMobileDevice: ${existingMobileDevicesWithSamePhoneNumberDifferentMobileId.size} MobileDevice(s) with phoneNumber=${phoneNumber} already exists with different mobileId, will remove")
                    for (existingMobileDevice in existingMobileDevicesWithSamePhoneNumberDifferentMobileId) {
                        // A set, so a cred holder linked through several phones of this device is
                        // updated and cleaned up only once.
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
                        // The device's ref is cleared before the ref is deleted, so the device no
                        // longer points at a deleted row. The key row itself is deleted only when
                        // the ref says it lives in the "DB" keystore.
                        if (existingMobileDevice.publicKey != null) {
                            val encryptionKeyRefReloaded = session.load(EncryptionKeyRef::class.java, existingMobileDevice.publicKey.unid as Serializable) as EncryptionKeyRef
                            var encryptionKey : EncryptionKey? = null
                            if (NullSafe.equals(encryptionKeyRefReloaded.keystoreIdentifier, "DB")) {
                                encryptionKey = dbFacade.loadEncryptionKey(session, encryptionKeyRefReloaded)
                            }
                            logger.info("${logPrefix}registerMobileDevice: clearing publicKey (ref) for MobileDevice with mobileId=${existingMobileDevice.mobileId} phoneNumber=${existingMobileDevice.phoneNumber}")
                            existingMobileDevice.publicKey = null
                            logger.info("${logPrefix}registerMobileDevice: deleting: ${EncryptionKeyRefRef(encryptionKeyRefReloaded)}")
                            session.delete(encryptionKeyRefReloaded)
                            if (encryptionKey != null) {
                                logger.info("${logPrefix}registerMobileDevice: deleting: ${z9.xml.EncryptionKeyRef(encryptionKey)}")
                                session.delete(encryptionKey)
                            }
                        }
                        // Runs for every removed device, including one with no public key. An
                        // empty set is passed when the device had no phones.
                        pkocEnrollmentHandler.deletePkocCredsForCredHolders(session, updatedCredHolders, "${logPrefix}registerMobileDevice: ")
                        aliroEnrollmentHandler.deleteAliroCredsForCredHolders(session, updatedCredHolders, "${logPrefix}registerMobileDevice: ")
                        logger.info("${logPrefix}registerMobileDevice: Removing MobileDevice with mobileId=${existingMobileDevice.mobileId} phoneNumber=${existingMobileDevice.phoneNumber}")
                        session.delete(existingMobileDevice)
                    }
                }
                // Save order is key, then ref, then device, because each one references the one
                // saved before it.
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
                mobileDevice.isConfirmed = true
                mobileDevice.confirmationDate = Date()
                // This validation runs after the old devices were deleted in the session. The only
                // commit is below, so a failure here exits before any commit.
                val validationErrors2 = dbFacade.dbMgr.validateAndLog(logger, mobileDevice)
                if (validationErrors2 > 0) {
                    logger.warn("${logPrefix}registerMobileDevice: Validation failed for MobileDevice with mobileId=${mobileIdStr}")
                    throw BadRequestException("Validation failed")
                }
                session.save(mobileDevice)
                logger.info("${logPrefix}registerMobileDevice: saved MobileDevice with mobileId=${mobileIdStr} phoneNumber=${phoneNumber}")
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
        // The response is built only after the session is closed. It carries this server's public
        // key in base-64.
        val ourPublicKey = publicKey ?: throw Exception("No (our) public key")
        val ourPublicKeyBase64 = jweCrypto.encodePublicKeyToBase64(ourPublicKey)
        val result = RegisterMobileDeviceResult(ourPublicKeyBase64)
        ctx.json(result)
    }

    /**
     * Matches on algorithm, size, keyIdentifier and key bytes, so two keys for the same device id
     * with different identifiers are not equivalent.
     */
    private fun equivalent(a: EncryptionKey, b: EncryptionKey): Boolean {
        if (a.algorithm != b.algorithm) return false
        if (a.size != b.size) return false
        if (a.keyIdentifier != b.keyIdentifier) return false
        if (!Bytes.equivalent(a.bytes, b.bytes)) return false
        return true
    }


    /**
     * Rejects disabled or unconfirmed devices with 400. The account is set only when every linked
     * cred holder has an account and they all share one; otherwise it is null.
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
        // Keyed by unid so that several cred holders in the same account count as one account.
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
        if (!associatedWithNullAccount && (accountsByUnid.size == 1)) {
            account = accountsByUnid.values.first()
        }
        // The prefix is rebuilt once the account is known, replacing the one built from
        // functionForLogging.
        logPrefix = logPrefix(account) + mobileDevice.logPrefix()
        val mobileDeviceContext = MobileDeviceContext(mobileDevice, mobileId, ourPrivateKey, mobileDevicePublicKey, logPrefix)
        return mobileDeviceContext
    }


    /**
     * Matches doors whose devMod is a Z9 lock module. DOOR_Z9IO_DIRECT is included only when
     * SUPPORT_Z9IO_DIRECT is set.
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
        val criterion = Restrictions.`in`(ObjPropertyAuto.Door.devMod.propertyName, z9LockDevMods)
        return criterion
    }


}
