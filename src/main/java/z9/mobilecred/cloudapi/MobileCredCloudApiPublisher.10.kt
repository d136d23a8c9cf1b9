package z9.mobilecred.cloudapi

import io.javalin.http.Context
import java.math.BigDecimal
import java.util.ArrayList
import org.hibernate.Session
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.devstatedelta.BatteryStateDelta
import z9.db.devstatedelta.CookedValueDelta
import z9.db.devstatedelta.DataDelta
import z9.drivers.DriverBase
import z9.drivers.access.AccessDeniedReason
import z9.drivers.access.DerivedDoorAccessRestrictions
import z9.drivers.access.DoorAccessTransaction
import z9.drivers.z9lockio.Domain2Z9Lock
import z9.drivers.z9lockio.protocol.LockEvt
import z9.drivers.z9lockio.protocol.LockEvtBatch
import z9.drivers.z9lockio.protocol.LockEvtCode
import z9.drivers.z9lockio.protocol.LockEvtContent_BatteryLevel
import z9.drivers.z9lockio.protocol.LockEvtContent_CredUnid
import z9.drivers.z9lockio.protocol.LockEvtContent_SchedOid
import z9.drivers.z9lockio.protocol.LockEvtContent_SoftwareVersion
import z9.drivers.z9lockio.protocol.LockEvtContent_UnknownCred
import z9.mobilecred.cloudapi.data.SetPushTokenRequest
import z9.mobilecred.cloudapi.data.SetPushTokenResponse
import z9.obfuscation.Obfuscate
import z9.om.cred.Cred
import z9.om.cred.CredPresentation
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Door
import z9.om.evt.EvtCode
import z9.om.evt.EvtCodeAndSubCode
import z9.om.evt.EvtCredRef
import z9.om.evt.EvtModifier
import z9.util.Logging
import z9.webserver.BadRequestException
import z9.webserver.HttpStatusCodeException
import z9.xml.CredRef
import z9.xml.DoorRef

@Obfuscate
class MobileCredCloudApiPublisher : DriverBase() {

    private val domain2Z9Lock = Domain2Z9Lock()
    private lateinit var doorStatesBackingStore: DoorStatesBackingStore

    private fun setPushToken(ctx: Context) {
        // logPrefix stays empty until the device context is loaded, so earlier failures are logged
        // without it.
        var logPrefix = ""
        val mobileIdStr = ctx.formParam("mobileId") ?: throw BadRequestException("Missing form parameter: mobileId")
        val jweContent = ctx.formParam("jweContent") ?: throw BadRequestException("Missing form parameter: jweContent")

        if (logger.isDebugEnabled) {
            logger.debug("post: " + ctx.path())
        }

        val session = dbFacade.openSession()
        try {
            val mobileDeviceCtx = loadMobileDeviceContext(mobileIdStr, session, "setPushToken")
            logPrefix = mobileDeviceCtx.logPrefix
            val mobileDevice = mobileDeviceCtx.mobileDevice

            // Decryption and parsing happen before the transaction starts, so a bad payload never
            // opens one.
            val request = decryptAndParseJson(mobileDeviceCtx, jweContent, "setPushToken", SetPushTokenRequest::class.java)

            DbFacade.beginTransactionIfNotActive(session)

            mobileDevice.pushToken = request.pushToken
            session.update(mobileDevice)

            logger.info(logPrefix + "setPushToken: updated push token (length=" + request.pushToken.length + ")")
            // The id is rendered unsigned. A mobileId of -1 is sent as "18446744073709551615".
            val resultObject = SetPushTokenResponse(true, java.lang.Long.toUnsignedString(mobileDeviceCtx.mobileId.toLong()))

            jweJson(resultObject, ctx, mobileDeviceCtx, "setPushToken")
            DbFacade.flushAndCommitIfTransactionActive(session)

        } catch (e: HttpStatusCodeException) {
            logger.warn(logPrefix + "setPushToken: " + e)
            throw e
        } catch (e: Exception) {
            logger.error(logPrefix + "setPushToken: " + e, e)
            throw e
        } finally {
            // The session is closed on every path, including after a rethrown exception.
            dbFacade.closeSession(session)
        }
    }


    private fun onLockEvtBatch(lockEvtBatch: LockEvtBatch, door: Door, session: Session) {

        if (logger.isDebugEnabled) {
            logger.debug("onLockEvtBatch: " + DoorRef(door) + ", evtCount=" + lockEvtBatch.evtCount)
        }

        // evtCount arrives as a signed byte, so masking reads it as 0..255. A byte of -1 gives 255
        // events, not a negative count.
        val evtCount = lockEvtBatch.evtCount.toInt() and 0xFF
        for (i in 0 until evtCount) {
            val lockEvt = lockEvtBatch.evt[i]

            // One bad event is logged and skipped. The rest of the batch is still processed, and
            // lastEvtBatch is still recorded.
            try {
                onLockEvtBatch_SingleEvt(lockEvt, door, session)
            } catch (e: Exception) {
                logger.warn(logPrefix(door) + "onLockEvtBatch_SingleEvt failed for " + lockEvt + ": " + e)
            }
        }

        // The batch time is stamped after every event has been attempted, even if some failed.
        val doorState = doorStatesBackingStore.getOrCreate(door)
        doorStatesBackingStore.getOrCreate(door).lastEvtBatch = System.currentTimeMillis()
        doorStatesBackingStore.put(doorState)

        updateDoorDevState(door, session)
    }

    private fun onLockEvtBatch_SingleEvt(lockEvt: LockEvt, door: Door, session: Session) {
        val logPrefix = (if (door.physicalParent == null) "" else DriverBase.logPrefix(door.physicalParent)) + "onEvtBatch_SingleEvt: " + DoorRef(door) + ": "

        if (logger.isDebugEnabled) {
            logger.debug(logPrefix + "evtCode=" + lockEvt.evtCode + ", dateTime=" + lockEvt.dateTime)
        }

        val evtCodeAndSubCode = domain2Z9Lock.fromLockEvtCode(lockEvt.evtCode)
        if (evtCodeAndSubCode == null) {
            logger.warn(logPrefix + "Unable to convert LockEvtCode: " + lockEvt.evtCode)
            return
        }

        val evtBuilder = EvtBuilder(evtCodeAndSubCode)

        evtBuilder.dev(door)

        var timeZone = domain2Z9Lock.getTimeZone(door)
        if (timeZone == null) {
            timeZone = DateTimeZone.getDefault().id
        }
        val timeZoneObj = DateTimeZone.forID(timeZone)
        val now = DateTime()

        // Every branch below assigns hwDateTime, which is why the !! in the access-denied
        // refinement cannot throw.
        var hwDateTime: DateTime?
        if ((lockEvt.dateTime.year.toInt() and 0xFFFF) == 0) {
            // A zero year means the lock time is not usable, so the current time is used instead
            logger.warn(logPrefix + "LockEvt.dateTime=" + lockEvt.dateTime + ", timeZone=" + timeZoneObj + ", setting INACCURATE_HW_TIME and using current time.")
            hwDateTime = now
            evtBuilder.hwDateTime(hwDateTime)
            evtBuilder.evtModifier(EvtModifier.INACCURATE_HW_TIME)

        } else {
            // The lock's time is read as UTC. In this method the door time zone only appears in
            // the log messages.
            hwDateTime = domain2Z9Lock.toDateTime(lockEvt.dateTime, DateTimeZone.UTC)
            if (EvtBuilder.isInaccurateHwTime(hwDateTime)) {
                logger.warn(logPrefix + "LockEvt.dateTime=" + lockEvt.dateTime + ", timeZone=" + timeZoneObj + ", hwDateTime would be " + hwDateTime + ", setting INACCURATE_HW_TIME and using current time.")
                hwDateTime = now
                evtBuilder.hwDateTime(hwDateTime)
                evtBuilder.evtModifier(EvtModifier.INACCURATE_HW_TIME)
            } else {
                evtBuilder.hwDateTime(hwDateTime)
            }
        }

        val modifiers = lockEvt.modifiers
        // The lock's priority flag maps to priority 0, and everything else to 1.
        if (modifiers.priority) {
            evtBuilder.priority(0)
        } else {
            evtBuilder.priority(1)
        }
        if (modifiers.usedCard) {
            evtBuilder.evtModifier(EvtModifier.USED_CARD)
        }
        if (modifiers.usedPin) {
            evtBuilder.evtModifier(EvtModifier.USED_PIN)
        }
        if (modifiers.emergency) {
            evtBuilder.evtModifier(EvtModifier.EMERGENCY)
        }
        if (modifiers.doublePresentation) {
            evtBuilder.evtModifier_CredPresentation(CredPresentation.DOUBLE)
        }

        var batteryLevel: UShort? = null
        var softwareVersionStr: String? = null
        var cred: Cred? = null

        // Each content type is cast to its matching class. A mismatch throws ClassCastException,
        // which the batch loop catches.
        if (lockEvt.content.contentType == 1) {
            val content = lockEvt.content as LockEvtContent_CredUnid
            // A credUnid of zero means no credential, so the lookup is skipped.
            if (content.credUnid.toLong() != 0L) {
                cred = session.get(Cred::class.java, content.credUnid.toInt()) as Cred?

                if (cred != null) {
                    // An account mismatch is only logged. The credential is still attached to the
                    // event.
                    if (door.account != null && cred.account != null && cred.account.getUnid() != door.account.getUnid()) {
                        logger.warn(logPrefix + "Cred.account.unid=" + cred.account.getUnid() + " does not match Door.account.unid=" + door.account.getUnid())
                    }
                    evtBuilder.credAndCredHolder(cred)
                } else {
                    logger.warn(logPrefix + "no Cred found for unid=" + content.credUnid)
                }
            }
        } else if (lockEvt.content.contentType == 2) {
            val content = lockEvt.content as LockEvtContent_SchedOid
            logger.warn(logPrefix + "TODO: LockEvtContent_SchedOid, schedOid=" + content.schedOid)
        } else if (lockEvt.content.contentType == 3) {
            val content = lockEvt.content as LockEvtContent_BatteryLevel
            batteryLevel = content.batteryLevel

            logger.info(logPrefix + "LockEvtContent_BatteryLevel, batteryLevel=" + batteryLevel)
            // The level is stored on the event here. It is also applied as the door's
            // BATTERY_LEVEL aspect once the Evt is saved.
            evtBuilder.rawValue(BigDecimal.valueOf(batteryLevel.toLong()))

        } else if (lockEvt.content.contentType == 4) {
            val content = lockEvt.content as LockEvtContent_SoftwareVersion
            softwareVersionStr = toVersionStr(content.versionNumber)

            logger.info(logPrefix + "LockEvtContent_SoftwareVersion, version=" + softwareVersionStr)
            evtBuilder.data(softwareVersionStr)

        } else if (lockEvt.content.contentType == 5) {
            val content = lockEvt.content as LockEvtContent_UnknownCred

            if (lockEvt.evtCode == LockEvtCode.DOOR_ACCESS_DENIED_UNKNOWN_CRED_NUM) {
                val credNum = domain2Z9Lock.toBigInteger(content)
                if (credNum != null) {
                    evtBuilder.evtCredRef(EvtCredRef(credNum))
                } else {
                    evtBuilder.data(domain2Z9Lock.toBitBuffer(content).toBinaryString())
                    // A credential number that cannot be converted is kept as its raw bit string,
                    // under the UNKNOWN_CRED_NUM_FORMAT sub-code.
                    evtBuilder.evtCodeAndSubCode(EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_UNKNOWN_CRED_NUM_FORMAT)
                }
            } else {
                logger.warn(logPrefix + "LockEvtCode=" + lockEvt.evtCode + " with LockEvtContent_UnknownCred, but not DOOR_ACCESS_DENIED_UNKNOWN_CRED_NUM, evtCode=" + lockEvt.evtCode + ", ignoring content")
            }
        } else if (setOf(LockEvtCode.STARTUP,
                        LockEvtCode.BATTERY_OK, LockEvtCode.BATTERY_LOW, LockEvtCode.BATTERY_CRITICAL, LockEvtCode.BATTERY_FAIL, LockEvtCode.BATTERY_LEVEL).contains(lockEvt.evtCode)) {
            // These codes normally carry content. Missing content is only warned about, and the
            // event is still saved.
            logger.warn(logPrefix + "contentType=" + lockEvt.content.contentType + ", evtCode=" + lockEvt.evtCode + ": expected LockEvtContent")
        }

        if (evtBuilder.evt.evtCodeAndSubCode == EvtCodeAndSubCode.DOOR_ACCESS_DENIED && cred != null) {
            // Add a more specific EvtCode/EvtSubCode if one is available
            val effectiveDoorAccessRestrictions = DerivedDoorAccessRestrictions()
            val accessDeniedReasonList = ArrayList<AccessDeniedReason>()
            // The denial is evaluated at hwDateTime, which is the lock's event time, or the server
            // time when that was marked inaccurate.
            if (!DoorAccessTransaction.computeDerivedDoorAccessRestrictions(cred, door, effectiveDoorAccessRestrictions, hwDateTime!!, DerivedDoorAccessRestrictions.EffectiveExpiresApplication.ALL, accessDeniedReasonList)) {
                logger.info(logPrefix + "computeDerivedDoorAccessRestrictions returned false")

                // This relies on computeDerivedDoorAccessRestrictions adding at least one reason
                // whenever it returns false. With an empty list this line would throw.
                val accessDeniedReason = accessDeniedReasonList[0]
                val evtSubCode = AccessDeniedReason.toEvtSubCode(accessDeniedReason)
                logger.info(logPrefix + DoorRef(door) + " " + CredRef(cred) + " accessDeniedReason: " + accessDeniedReason + " evtSubCode: " + evtSubCode)
                // If the reason has no sub-code, the generic DOOR_ACCESS_DENIED is kept.
                if (evtSubCode != null) {
                    evtBuilder.evtCodeAndSubCode(EvtCodeAndSubCode.forEvtCodeAndSubCode(EvtCode.DOOR_ACCESS_DENIED, evtSubCode))
                }

            } else {
                logger.info(logPrefix + "computeDerivedDoorAccessRestrictions returned true")
            }
        }

        try {
            var isDuplicate = false
            // A batch that is delivered again produces no second Evt, and its device-state changes
            // are not applied again.
            val existingEvt = DbFacade.findDuplicateEvt(session, evtBuilder.evt)
            if (existingEvt != null) {
                isDuplicate = true
                if (logger.isDebugEnabled) {
                    logger.debug(logPrefix + "Duplicate Evt (skipping):  " + Logging.evtToString(evtBuilder.evt))
                    logger.debug(logPrefix + "Duplicate of existing Evt: " + Logging.evtToString(existingEvt))
                }
            } else {
                if (logger.isDebugEnabled) {
                    logger.debug(logPrefix + "no duplicate found for Evt: " + Logging.evtToString(evtBuilder.evt))
                }
            }
            if (!isDuplicate) {
                val evt = dbFacade.saveEvt(logPrefix, session, evtBuilder)
                // Device aspects change only when saveEvt actually returns an Evt.
                if (evt != null) {
                    val batteryState = DbFacade.evtCodeToBatteryState(evt.evtCode)
                    if (softwareVersionStr != null || batteryLevel != null || batteryState != null) {
                        val softwareVersionDevState: DataDelta? = if (softwareVersionStr != null) DataDelta(DevAspect.SOFTWARE_VERSION, softwareVersionStr) else null
                        val batteryLevelDevState: CookedValueDelta? = if (batteryLevel != null) CookedValueDelta(DevAspect.BATTERY_LEVEL, BigDecimal.valueOf(batteryLevel.toLong())) else null
                        val batteryStateDevState: BatteryStateDelta? = if (batteryState != null) BatteryStateDelta(batteryState) else null
                        dbFacade.changeDevAspectState(logPrefix, session, door, softwareVersionDevState, batteryLevelDevState, batteryStateDevState)
                    }
                }
            }

        } catch (ex: Exception) {
            // The event is logged here and the exception rethrown. onLockEvtBatch catches it and
            // continues with the next event.
            logger.warn(logPrefix + "Offending Evt: " + Logging.evtToString(evtBuilder.evt))
            throw ex
        }

    }

}
