package z9.mobilecred.cloudapi

import io.javalin.http.Context
import java.util.Locale
import org.hibernate.criterion.Restrictions
import org.joda.time.DateTime
import z9.db.DbFacade
import z9.db.importexport.demodata.DevCreationTemplateData
import z9.drivers.DriverBase
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.access.AccessTransaction
import z9.drivers.z9lockio.Domain2Z9Lock
import z9.mobilecred.cloudapi.data.LockCreateRequest
import z9.mobilecred.cloudapi.data.LockInfo
import z9.obfuscation.Obfuscate
import z9.om.ObjPropertyAuto
import z9.om.api.DevCreationTemplateType
import z9.om.credholder.CredHolderPrivBinding
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.EvtAccountRef
import z9.platform.DevPlatformMgr
import z9.webserver.BadRequestException
import z9.webserver.ForbiddenException
import z9.webserver.HttpStatusCodeException
import z9.webserver.NotFoundException
import z9.xml.AccountRef
import z9.xml.CredHolderRef
import z9.xml.CredRef
import z9.xml.DoorRef

@Obfuscate
internal class MobileCredCloudApiPublisher : DriverBase() {

    private val domain2Z9Lock = Domain2Z9Lock()
    /**
     * Returns the LockInfo for one door, for the mobile device named by the mobileId form
     * parameter, as an encrypted JSON response.
     */
    private fun lockInfo(ctx: Context, unidStr: String) {
        var logPrefix = ""
        val mobileIdStr = ctx.formParam("mobileId") ?: throw BadRequestException("Missing form parameter: mobileId")
        // A unid that is not an integer becomes a 400 rather than a lookup failure.
        val unid = try {
            unidStr.toInt()
        } catch (e: Exception) {
            throw BadRequestException("Invalid form parameter: unid: $e")
        }
        logger.info("post: " + ctx.path() + ", unid=" + unid)

        val session = dbFacade.openSession()
        try {
            val mobileDeviceCtx = loadMobileDeviceContext(mobileIdStr, session!!, "lockInfoList")
            logPrefix = mobileDeviceCtx.logPrefix
            val mobileDevice = mobileDeviceCtx.mobileDevice

            val door = session[Door::class.java, unid]
                ?: throw NotFoundException("Door not found with unid=$unid")

            val now = DateTime()
            val creds = linkedCreds(mobileDevice, session)
            if (logger.isDebugEnabled) logger.debug(mobileDeviceCtx.logPrefix + "lockInfoList: creds: " + creds.size)
            var lockInfo: LockInfo? = null
            // Every linked cred is tried and the loop never breaks. A later qualifying cred
            // overwrites lockInfo, but its fields come only from the door. One qualifying cred is
            // enough for a response.
            for (cred in creds) {
                val credAccount = cred.account
                // A cred with no account is allowed, but one whose account is not explicitly
                // enabled is skipped.
                if (credAccount != null && credAccount.enabled != true) {
                    continue
                }
                val isAdministrator = AccessTransaction.getDoorAccessModifiers(cred).administrator ?: false
                if (logger.isDebugEnabled) logger.debug(mobileDeviceCtx.logPrefix + "lockInfo: " + CredRef(cred) + " administrator=" + isAdministrator)
                // The account check applies only when both the cred and the door carry an account
                // unid. If either is missing, the cred is not rejected here.
                if (cred.account?.unid != null && door.account?.unid != null && cred.account?.unid != door.account?.unid) {
                    logger.info(mobileDeviceCtx.logPrefix + "lockInfo:  " + CredRef(cred) + " " + DoorRef(door) + ": cred account " + AccountRef(cred.account) + " does not match door account " + AccountRef(door.account))
                    continue
                }

                val doorAccount = door.account
                if (doorAccount != null && doorAccount.enabled != true) {
                    logger.info(mobileDeviceCtx.logPrefix + "lockInfo:  " + DoorRef(door) + ": door account " + AccountRef(doorAccount) + " is not enabled")
                    continue
                }
                // An unpaired door, whose doorConfig has no encryptionKeyRef, is shown only to
                // administrators.
                if (door.doorConfig?.encryptionKeyRef == null && !isAdministrator) {
                    logger.info(mobileDeviceCtx.logPrefix + "lockInfo:  " + DoorRef(door) + ": unpaired: doorConfig.encryptionKeyRef is null, and not administrator")
                    continue
                }

                if (logger.isDebugEnabled) logger.debug(mobileDeviceCtx.logPrefix + "lockInfo:  " + DoorRef(door))
                try {
                    if (!isAdministrator) {
                        val schedUnidToOid = buildSchedUnidToOid(door.account, door.node?.nodeId, session)
                        val lockCred = buildLockCred(cred, door, now, schedUnidToOid, mobileDeviceCtx, session)
                        var hasAccess = false
                        // A non-administrator qualifies only if at least one byte of the schedule
                        // mask built for this door is non-zero. A mask of all zeros means no
                        // schedule grants access, so this cred is skipped.
                        for (value in lockCred.schedMaskBytes) {
                            if (value != 0.toUByte()) {
                                hasAccess = true
                                break
                            }
                        }
                        if (!hasAccess) {
                            throw SkipDomainObjectException("No access")
                        }
                    }
                    if (door.name == null) {
                        throw SkipDomainObjectException("No name")
                    }
                    if (door.externalId == null) {
                        throw SkipDomainObjectException("No externalId")
                    }
                    if (door.doorConfig.encryptionKeyRef == null && !isAdministrator) {
                        throw SkipDomainObjectException("Unpaired lock and not administrator")
                    }
                    lockInfo = LockInfo(
                        door.unid,
                        door.name,
                        door.externalId,
                        domain2Z9Lock.devModToModelOrdinal(door.devMod).toInt(),
                        door.doorConfig.encryptionKeyRef != null,
                        door.timeZone,
                        door.ignoreDaylightSavings
                    )
                } catch (e: SkipDomainObjectException) {
                    if (logger.isDebugEnabled) logger.debug(mobileDeviceCtx.logPrefix + "lockInfo:  toLockCred: " + CredRef(cred) + " " + DoorRef(door) + ": " + e)
                } catch (e: UnconvertableDomainObjectException) {
                    if (logger.isDebugEnabled) logger.debug(mobileDeviceCtx.logPrefix + "lockInfo:  toLockCred: " + CredRef(cred) + " " + DoorRef(door) + ": " + e)
                } catch (e: Exception) {
                    logger.warn(mobileDeviceCtx.logPrefix + "lockInfo:  toLockCred: " + CredRef(cred) + " " + DoorRef(door) + ": " + e)
                }
            }
            // A 403 with no detail is returned when no cred qualified, whether the cause was
            // account, pairing, schedule or missing door data.
            if (lockInfo == null) {
                throw ForbiddenException()
            }
            val finalLockInfo = lockInfo
            jweJson(finalLockInfo, ctx, mobileDeviceCtx, "lockInfo")
            DbFacade.flushAndCommitIfTransactionActive(session)
        } catch (e: HttpStatusCodeException) {
            logger.warn(logPrefix + "lockInfo: " + e)
            throw e
        } catch (e: Exception) {
            logger.error(logPrefix + "lockInfo: " + e, e)
            throw e
        } finally {
            dbFacade.closeSession(session)
        }
    }

    /**
     * Creates a Z9 lock door for an administrator device. The device must be linked to exactly one
     * account.
     */
    private fun lockCreate(ctx: Context) {
        var logPrefix = ""
        val mobileIdStr = ctx.formParam("mobileId")
            ?: throw BadRequestException("Missing form parameter: mobileId")
        val jweContent =
            ctx.formParam("jweContent") ?: throw BadRequestException("Missing form parameter: jweContent")
        if (logger.isDebugEnabled) logger.debug("post: " + ctx.path())

        val session = dbFacade.openSession()
        try {
            val mobileDeviceCtx = loadMobileDeviceContext(mobileIdStr, session!!, "lockCreate")
            logPrefix = mobileDeviceCtx.logPrefix
            val lockCreateRequest = decryptAndParseJson(mobileDeviceCtx, jweContent, "lockCreate", LockCreateRequest::class.java)
            logger.info(mobileDeviceCtx.logPrefix + "lockCreate: " + lockCreateRequest)
            requireAdministrator(mobileDeviceCtx, session)

            val linkedAccounts = linkedAccounts(mobileDeviceCtx.mobileDevice, session)
            if (linkedAccounts.isEmpty()) {
                throw ForbiddenException("No linked accounts")
            }
            // The lock's owning account must be unambiguous. With several linked accounts the
            // request is refused rather than choosing one.
            if (linkedAccounts.size > 1) {
                // Log the accounts and fail this request:
                logger.warn(mobileDeviceCtx.logPrefix + "lockCreate: Multiple linked accounts")
                for (account in linkedAccounts) {
                    logger.warn(mobileDeviceCtx.logPrefix + "lockCreate: " + AccountRef(account))
                }
                throw ForbiddenException("Multiple linked accounts")
            }
            val account = linkedAccounts.first()

            // The new lock is created under the Account's lock placeholder Controller:
            DbFacade.beginTransactionIfNotActive(session)
            val criteria = session.createCriteria(Controller::class.java)
            DbFacade.addAccountCriteria(account.unid, criteria)
            criteria.add(Restrictions.eq(ObjPropertyAuto.Controller.devMod.propertyName, DevMod.IO_CONTROLLER_Z9_LOCK_PLACEHOLDER))

            // uniqueResult expects at most one placeholder Controller per account. None is a
            // server error, not a 4xx.
            @Suppress("DEPRECATION")
            val controller = criteria.uniqueResult() as Controller?
                ?: throw Exception("No Controller for " + AccountRef(account) + " found with DevMod.IO_CONTROLLER_Z9_LOCK_PLACEHOLDER")

            val devCreationTemplateType = DevCreationTemplateType.DOOR_Z9_LOCK
            val devCreationTemplateDataFactory =
                DevPlatformMgr.getTemplateDataFactory(devCreationTemplateType)
                    ?: throw BadRequestException("No DevCreationTemplateDataFactory for DevCreationTemplateType $devCreationTemplateType")

            // The model number is narrowed to an unsigned byte before the lookup. Values above 255
            // keep only their low 8 bits, so 257 is looked up as 1.
            val devMod = domain2Z9Lock.modelOrdinalToDevMod(lockCreateRequest.model.toUByte())
            logger.info(mobileDeviceCtx.logPrefix + "lockCreate: (lockCreateRequest.name=" + lockCreateRequest.name + ", lockCreateRequest.serialNumber=" + lockCreateRequest.serialNumber + ") lockCreateRequest.model=" + lockCreateRequest.model + " -> devMod: " + devMod)
            val devType: DevType = DevType.DOOR

            val params = devCreationTemplateDataFactory.createDevCreationTemplateParams(devCreationTemplateType)
            params.devMod = devMod
            params.name = lockCreateRequest.name
            params.externalId = lockCreateRequest.serialNumber
            // Serial numbers must be unique among Z9_LOCK doors. The check runs before anything is
            // imported.
            if (DbFacade.findDevByExternalId(session, lockCreateRequest.serialNumber, DevPlatform.Z9_LOCK, devType) != null) {
                throw BadRequestException("Lock with serial number " + lockCreateRequest.serialNumber + " already exists")
            }
            params.account = EvtAccountRef(account)
            params.timeZone = lockCreateRequest.timeZone
            params.ignoreDaylightSavings = lockCreateRequest.ignoreDaylightSavings
            logger.info(mobileDeviceCtx.logPrefix + "lockCreate: templateParams.timeZone: " + params.timeZone + " templateParams.ignoreDaylightSavings=" + params.ignoreDaylightSavings)

            @Suppress("DEPRECATION") val node = DbFacade.findNodeByAccountUnid(session, account.unid) ?: throw Exception("No Node found for " + AccountRef(account))
            // The mobile device's language selects both the template value bundle and the
            // validator locale.
            val valueBundle = mobileDeviceCtx.mobileDevice.language
            val devCreationTemplateData = devCreationTemplateDataFactory.createTemplateData(node.nodeId, valueBundle, params, emptyList())

            val importResult = devCreationTemplateData.importData(
                session,
                controller,
                dbFacade.dbMgr.getValidator(Locale(valueBundle)),
                null,
                false
            )
            // The template may generate several devices. The root one with the requested devMod is
            // the new Door.
            val door = DevCreationTemplateData.getGeneratedRootDevMatchingDevMod(importResult.toInsert, devMod) as Door?
                ?: throw RuntimeException("No generatedRootDevMatchingDevMod for DevMod: $devMod")

            // The account is set on the generated Door again before saving, so the Door is owned
            // by the linked account.
            door.account = account
            session.save(door)

            // If a linked Cred of this account has a CredHolder, give that CredHolder access to the new Door:
            val creds = linkedCreds(mobileDeviceCtx.mobileDevice, session)
            if (creds.isEmpty()) {
                logger.warn(mobileDeviceCtx.logPrefix + "lockCreate: " + DoorRef(door) + ": No linked Creds")
            } else {
                // Only the first linked cred of this account that has a CredHolder gets the door
                // privilege. If there is none, the lock is still created, just without a binding.
                var credForMobile = creds.firstOrNull { it.account == account && it.credHolder != null }
                if (credForMobile == null) {
                    logger.warn(mobileDeviceCtx.logPrefix + "lockCreate: " + DoorRef(door) + ": No linked Cred with CredHolder for " + AccountRef(account))
                } else {
                    logger.info(mobileDeviceCtx.logPrefix + "lockCreate: " + DoorRef(door) + ": linked " + CredRef(credForMobile))
                    val credHolder = credForMobile.credHolder!!
                    logger.info(mobileDeviceCtx.logPrefix + "lockCreate: " + DoorRef(door) + ": linked " + CredHolderRef(credHolder))
                    val credHolderPrivBinding = CredHolderPrivBinding()
                    credHolderPrivBinding.credHolder = credHolder
                    credHolderPrivBinding.devAsDoorAccessPriv = door
                    credHolder.privBindings.add(credHolderPrivBinding)
                    logger.info(mobileDeviceCtx.logPrefix + "lockCreate: " + DoorRef(door) + ": updating " + CredHolderRef(credHolder) + " to have Door access via PrivBinding")
                    session.update(credHolder)
                }
            }
            logger.info(mobileDeviceCtx.logPrefix + "lockCreate: " + DoorRef(door) + ": created, timeZone=" + door.timeZone + ", ignoreDaylightSavings=" + door.ignoreDaylightSavings)
            // The new lock is reported with the paired flag false, the field lockInfo fills from
            // encryptionKeyRef != null.
            val resultLockInfo = LockInfo(
                door.unid,
                door.name,
                door.externalId,
                domain2Z9Lock.devModToModelOrdinal(door.devMod).toInt(),
                false,
                door.timeZone,
                door.ignoreDaylightSavings
            )
            // The response body is produced before the commit.
            jweJson(resultLockInfo, ctx, mobileDeviceCtx, "lockCreate")
            DbFacade.flushAndCommitIfTransactionActive(session)
        } catch (e: HttpStatusCodeException) {
            logger.warn(logPrefix + "lockCreate: " + e)
            throw e
        } catch (e: Exception) {
            logger.error(logPrefix + "lockCreate: " + e, e)
            throw e
        } finally {
            dbFacade.closeSession(session)
        }
    }

}
