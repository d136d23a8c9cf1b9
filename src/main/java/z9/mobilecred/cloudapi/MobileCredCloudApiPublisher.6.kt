package z9.mobilecred.cloudapi

import io.javalin.http.Context
import java.util.Date
import org.hibernate.Session
import org.joda.time.DateTime
import z9.db.DbFacade
import z9.db.SessionHolder
import z9.drivers.DriverBase
import z9.drivers.access.AccessTransaction
import z9.license.LicenseFacade
import z9.mobilecred.cloudapi.data.MobileDeviceInfoResult
import z9.obfuscation.Obfuscate
import z9.om.Account
import z9.om.AccountLicense
import z9.om.cred.CardPinTemplate
import z9.om.cred.Cred
import z9.om.cred.CredTechnology
import z9.om.cred.CredTemplate
import z9.om.cred.PrivTypes
import z9.om.credholder.CredHolder
import z9.om.credholder.CredHolderPhone
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.mobile.MobileDevice
import z9.util.Logging
import z9.webserver.BadRequestException
import z9.webserver.HttpStatusCodeException
import z9.xml.AccountRef
import z9.xml.CredHolderRef
import z9.xml.CredRef

/**
 * Mobile Credential Cloud API Publisher for Z9 Lock.
 * Responds to REST API calls with the response in a JWE (signed and encrypted JSON).
 */
@Obfuscate
public class MobileCredCloudApiPublisher : DriverBase() {

    public companion object {
        /**
         * Platform identifier for Z9 Lock devices.
         */
        private val PLATFORM: DevPlatform = DevPlatform.Z9_LOCK
    }

    override fun managedByThisDriver(dev: Dev, sessionHolder: SessionHolder): Boolean {
        if (dev.devType != DevType.DOOR) return false
        // The placeholder DevMod is accepted without walking the parent chain.
        if (dev.devMod == DevMod.IO_CONTROLLER_Z9_LOCK_PLACEHOLDER) return true
        return isZ9LockDevMod(dev.devMod)
    }
    /**
     * Walks up the parentDevMod chain until HID_ATRIUM_Z9_LOCK or null. A DevMod whose parent or
     * grandparent is HID_ATRIUM_Z9_LOCK counts as a Z9 Lock.
     */
    private fun isZ9LockDevMod(devMod: DevMod?): Boolean {
        when (devMod) {
            null -> return false
            DevMod.HID_ATRIUM_Z9_LOCK -> return true
            else -> return isZ9LockDevMod(devMod.parentDevMod)
        }
    }
    private fun isZ9LockCred(cred: Cred): Boolean {
        val allowedPrivTypes: PrivTypes? = cred.allowedPrivTypes
        // A null PrivTypes or a null door flag is treated as no door privilege.
        if (allowedPrivTypes?.door != true) {
            logger.info(Logging.logPrefix(cred) + "isZ9LockCred: ${CredRef(cred)}: allowedPrivTypes.door is not true, returning false")
            return false
        }
        // A missing template at either level rejects the cred without logging.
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
    private fun accountLicensedForPlatform(account: Account): Boolean {
        return accountLicensedForPlatform(account, PLATFORM)
    }

    /**
     * Checks if the account is licensed for the given platform.
     */
    internal fun accountLicensedForPlatform(account: Account, platform: DevPlatform): Boolean {
        // With no merged license content the account is treated as unlicensed.
        val license: AccountLicense = LicenseFacade.mergeLicenseContentForAccount(account) ?: return false
        val result: Boolean = LicenseFacade.checkDevPlatform(platform, license)
        logger.info(Logging.logPrefix(account) + "accountLicensedForPlatform: $platform ${AccountRef(account)}: $result")
        return result
    }

    private fun linkedAccounts(mobileDevice: MobileDevice, session: Session): Set<Account> {
        val credHolders = linkedCredHolders(mobileDevice, session)
        val accounts = mutableSetOf<Account>()
        for (credHolder in credHolders) {
            // CredHolders with no account are skipped instead of failing.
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
        val logPrefix = mobileDevice.logPrefix()

        val credHolderPhonesFromMobileDevice: Set<CredHolderPhone> = mobileDevice.credHolderPhones
        logger.info(logPrefix + "linkedCredHolders: MobileDevice mobileId=${mobileDevice.mobileId}: credHolderPhonesFromMobileDevice: ${credHolderPhonesFromMobileDevice.size}")
        val credHolders = mutableSetOf<CredHolder>()
        val credHolderPhonesToAdd = mutableSetOf<CredHolderPhone>()
        val credHolderPhonesToRemove = mutableSetOf<CredHolderPhone>()

        for (credHolderPhone in credHolderPhonesFromMobileDevice) {
            logger.info(logPrefix + "linkedCredHolders: phoneNumber: ${credHolderPhone.phoneNumber}")
            // A phone whose number no longer matches the device's number is dropped from the link,
            // and it contributes no CredHolder in this call.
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

        val credHolderPhones = mobileDevice.credHolderPhones
        // These unids are taken before any add or remove is applied. A DB phone already attached
        // to the device is therefore not added a second time.
        val credHolderPhonesFromMobileDevice_Unids = credHolderPhones.map { it.unid }

        // This looks up phones by the device's current number, so a CredHolder whose phone was
        // never attached to this device is picked up here.
        val credHolderPhonesFromDb: List<CredHolderPhone> = DbFacade.findCredHolderPhones(session, mobileDevice.phoneNumber)
        if (credHolderPhonesFromDb.isNotEmpty()) {
            for (credHolderPhone in credHolderPhonesFromDb) {
                val unid = credHolderPhone.unid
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

        // A transaction is opened only when the links actually change. It is not committed here;
        // the caller commits it, as mobileDeviceInfo does after building the response.
        if (credHolderPhonesToAdd.isNotEmpty() || credHolderPhonesToRemove.isNotEmpty()) {
            DbFacade.beginTransactionIfNotActive(session)
            if (credHolderPhonesToAdd.isNotEmpty()) {
                logger.info(logPrefix + "linkedCredHolders: Adding ${credHolderPhonesToAdd.size} CredHolderPhones to MobileDevice mobileId=${mobileDevice.mobileId}")
                for (credHolderPhone in credHolderPhonesToAdd) {
                    // Both sides of the association are set so that the owning side and the
                    // in-memory set agree within this session.
                    credHolderPhone.mobileDevice = mobileDevice
                    mobileDevice.credHolderPhones.add(credHolderPhone)
                }
            }
            if (credHolderPhonesToRemove.isNotEmpty()) {
                logger.warn(logPrefix + "linkedCredHolders: Removing ${credHolderPhonesToRemove.size} CredHolderPhones to MobileDevice mobileId=${mobileDevice.mobileId}")
                for (credHolderPhone in credHolderPhonesToRemove) {
                    // The back-reference is cleared as well as the set entry, so the phone no
                    // longer points at this device.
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

        // This stays empty until the device context loads, so errors before that point are logged
        // without a prefix.
        var logPrefix = ""

        // A missing mobileId fails before any session is opened, so there is nothing to close.
        val mobileIdStr = ctx.formParam("mobileId") ?: throw BadRequestException("Missing form parameter: mobileId")

        if (logger.isDebugEnabled) {
            logger.debug("post: ${ctx.path()}")
        }

        val session = dbFacade.openSession()
        try {

            val mobileDeviceCtx = loadMobileDeviceContext(mobileIdStr, session, "mobileDeviceInfo")
            logPrefix = mobileDeviceCtx.logPrefix
            val mobileDevice = mobileDeviceCtx.mobileDevice

            val creds = linkedCreds(mobileDevice, session)
            logger.info(mobileDeviceCtx.logPrefix + "mobileDeviceInfo: creds: ${creds.size}")

            var administrator = false
            // The set removes duplicates. Two creds carrying code 7 give {7}, which is sent, while
            // codes 7 and 9 give {7, 9}, which sends null.
            val rebrandingCodes = mutableSetOf<Int>()
            for (cred in creds) {
                // Only creds that are enabled, whose CredHolder and Account (when present) are
                // enabled, and that are unexpired reach the administrator and rebranding checks.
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
                    // Only an expiry strictly before now skips the cred; a null expiry means the
                    // cred never expires.
                    if (DateTime(expires).compareTo(DateTime.now()) < 0) {
                        logger.info(mobileDeviceCtx.logPrefix + "mobileDeviceInfo: ${CredRef(cred)} is expired, skipping")
                        continue
                    }
                }

                val administrator1: Boolean = AccessTransaction.getDoorAccessModifiers(cred).administrator == true

                val rebrandingCodeThisCred: Int? = DbFacade.getRebrandingCode(cred)
                logger.info(mobileDeviceCtx.logPrefix + "mobileDeviceInfo: ${CredRef(cred)} administrator=$administrator1 rebrandingCode=$rebrandingCodeThisCred")
                // Administrator is true if any usable cred grants it.
                if (administrator1) administrator = true
                if (rebrandingCodeThisCred != null) rebrandingCodes.add(rebrandingCodeThisCred)
            }

            // A rebranding code is only sent when all usable creds agree on a single one
            val rebrandingCode: Int? = if (rebrandingCodes.size == 1) rebrandingCodes.first() else null

            logger.info(mobileDeviceCtx.logPrefix + "mobileDeviceInfo: administrator=${administrator} rebrandingCode=$rebrandingCode")

            val resultObject = MobileDeviceInfoResult(
                administrator,
                rebrandingCode
            )

            jweJson(resultObject, ctx, mobileDeviceCtx, "mobileDeviceInfo")

            // This commits any CredHolderPhone link changes made by linkedCredHolders. It runs
            // only if jweJson returns without throwing.
            DbFacade.flushAndCommitIfTransactionActive(session)
        } catch (e: HttpStatusCodeException) {
            logger.warn(logPrefix + "mobileDeviceInfo: $e")
            throw e
        } catch (e: Exception) {
            logger.error(logPrefix + "mobileDeviceInfo: $e", e)
            throw e
        } finally {
            // The session is closed on every path. A transaction left open by an exception is not
            // committed here.
            dbFacade.closeSession(session)
        }
    }
}
