package z9.mobilecred.cloudapi

import io.javalin.http.Context
import org.hibernate.Session
import org.joda.time.DateTime
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.access.AccessTransaction
import z9.drivers.z9lockio.Domain2Z9Lock
import z9.mobilecred.cloudapi.data.LockInfo
import z9.mobilecred.cloudapi.data.LockInfoListResult
import z9.mobilecred.cloudapi.data.SoftwareUpdateInfo
import z9.mobilecred.cloudapi.data.SoftwareUpdateInfoListResult
import z9.obfuscation.Obfuscate
import z9.om.cred.Cred
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.types.Door
import z9.om.softwareupdate.SoftwareUpdate
import z9.util.NullSafe
import z9.webserver.BadRequestException
import z9.webserver.ForbiddenException
import z9.webserver.HttpStatusCodeException
import z9.xml.AccountRef
import z9.xml.CredRef
import z9.xml.DoorRef
import z9.xml.SoftwareUpdateRef
import java.io.File

@Obfuscate
class MobileCredCloudApiPublisher : DriverBase() {

    private val domain2Z9Lock = Domain2Z9Lock()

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
            val su = session.load(SoftwareUpdate::class.java, unid)
            if (!checkSoftwareUpdateValidity(su)) {
                throw ForbiddenException("SoftwareUpdate not valid")
            }

            file = File(
                File(
                    daemonGlobals.daemonConfig.softwareUpdateConfig.softwareUpdatePath,
                    if (NullSafe.isNullOrBlank(su.path)) SoftwareUpdate.getDefaultPath(su) else su.path
                ),
                su.filename
            )

            if (! file.exists()) {
                logger.warn("softwareUpdate: " + SoftwareUpdateRef(su) + ": does not exist: " + file.path)
                ctx.status(404)
                return
            }
        } catch (e: Exception) {
            logger.error(logPrefix + "softwareUpdate: " + e, e)
            throw e
        } finally {
            dbFacade.closeSession(session)
        }
        ctx.result(file.readBytes())
        ctx.contentType("application/binary")
        ctx.status(200)
    }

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

}
