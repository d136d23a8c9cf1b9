package z9.mobilecred.cloudapi

import io.javalin.http.Context
import java.security.SecureRandom
import org.hibernate.Session
import org.hibernate.criterion.DetachedCriteria
import org.hibernate.criterion.Order
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.access.AccessTransaction
import z9.drivers.z9lockio.Domain2Z9Lock
import z9.drivers.z9lockio.protocol.LockBundleHeader
import z9.drivers.z9lockio.protocol.LockCred
import z9.drivers.z9lockio.protocol.LockCredAuthorization
import z9.drivers.z9lockio.protocol.LockDateTime_ToSecond
import z9.drivers.z9lockio.protocol.LockDbChange_Hol
import z9.drivers.z9lockio.protocol.LockDbChange_Sched
import z9.drivers.z9lockio.protocol.LockIdentificationType
import z9.drivers.z9lockio.protocol.LockPacket
import z9.mobilecred.cloudapi.data.GroupedCredential
import z9.mobilecred.cloudapi.data.GroupedCredentialElement
import z9.mobilecred.cloudapi.data.MobileCredsResult
import z9.obfuscation.Obfuscate
import z9.om.Account
import z9.om.ObjPropertyAuto
import z9.om.cred.Cred
import z9.om.cred.datalayout.DataLayout
import z9.om.dev.types.Door
import z9.om.sched.HolCal
import z9.om.sched.HolType
import z9.om.sched.Sched
import z9.webserver.BadRequestException
import z9.webserver.HttpStatusCodeException
import z9.xml.AccountRef
import z9.xml.CredRef
import z9.xml.DoorRef
import java.util.HashMap

@Obfuscate
class MobileCredCloudApiPublisher : DriverBase() {
	private val domain2Z9Lock = Domain2Z9Lock()
	private var mostRecentNocId: ULong = 0u
	private val mostRecentNocIdGuard = Object()

	private fun mobileCreds(ctx: Context) {
		// The prefix stays empty until the device context loads, so failures while loading it are
		// logged without one.
		var logPrefix = ""
		val mobileIdStr = ctx.formParam("mobileId")
			?: throw BadRequestException("Missing form parameter: mobileId")
		@Suppress("UNUSED_VARIABLE")
		val clientLastUpdateIdBase64 = ctx.formParam("lastUpdateId")
		if (logger.isDebugEnabled) {
			logger.debug(logPrefix + "post: " + ctx.path())
		}
		val session = dbFacade.openSession()
		try {
			val mobileDeviceCtx = loadMobileDeviceContext(mobileIdStr, session, "mobileCreds")
			logPrefix = mobileDeviceCtx.logPrefix
			val mobileDevice = mobileDeviceCtx.mobileDevice
			val mobileId = mobileDeviceCtx.mobileId
			// The update ID is the current time in milliseconds, so later responses carry larger
			// values.
			val updateId = System.currentTimeMillis().toULong()
			val now = DateTime()

			val creds = linkedCreds(mobileDevice, session)
			if (logger.isDebugEnabled) {
				logger.debug(mobileDeviceCtx.logPrefix + "mobileCreds: creds: " + creds.size)
			}

			// Without credentials there is nothing to pair, so the door query is skipped.
			val doors = if (creds.isEmpty())
				emptyList()
			else
				session.createCriteria(Door::class.java)
					.add(z9LockDevModCriteria())
					.list() as List<Door>
			logger.info(mobileDeviceCtx.logPrefix + "mobileCreds: doors: " + doors.size)

			val groupedCredentials = arrayListOf<GroupedCredential>()
			for (cred in creds) {

				if (logger.isTraceEnabled) {
					logger.trace(mobileDeviceCtx.logPrefix + "mobileCreds:  " + CredRef(cred))
				}

				// determine account
				val credAccount = cred.account
				// A cred with no account is not skipped here.
				if (credAccount != null && (!credAccount.enabled || !accountLicensedForPlatform(credAccount))) {
					// account is not enabled or not licensed for credential platform, skip this pair
					if (logger.isTraceEnabled) {
						logger.trace(mobileDeviceCtx.logPrefix + "mobileCreds:  " + CredRef(cred) +
							": cred account " + AccountRef(credAccount) + " is not enabled or not licensed for platform")
					}
					continue
				}

				val administrator = AccessTransaction.getDoorAccessModifiers(cred).administrator
				val isAdmin: Boolean = administrator ?: false
				logger.info(mobileDeviceCtx.logPrefix + "mobileCreds: " + CredRef(cred) + " administrator=" + isAdmin)

				val groupedCredentialElements = arrayListOf<GroupedCredentialElement>()
				for (door in doors) {

					// there are no legitimate accesses to make if the cred account is not the same as the door account,
					// unless one is null and the other is not null
					if (cred.account?.unid != null && door.account?.unid != null && cred.account?.unid != door.account?.unid) {
						logger.info(mobileDeviceCtx.logPrefix + "mobileCreds:  " + DoorRef(door) +
								": cred account " + AccountRef(cred.account) +
								" does not match door account " + AccountRef(door.account))
						continue
					}

					// don't perform accesses to/through a non-enabled door
					if (door.account != null && door.account?.enabled != true) {
						logger.info(mobileDeviceCtx.logPrefix + "mobileCreds:  " + DoorRef(door) +
								": door account " + AccountRef(door.account) + " is not enabled")
						continue
					}

					// don't issue lock credentials for doors which do not have an encryption key reference
					if (door.doorConfig?.encryptionKeyRef == null) {
						logger.info(mobileDeviceCtx.logPrefix + "mobileCreds:  " + DoorRef(door) +
								": unpaired: doorConfig.encryptionKeyRef is null")
						continue
					}

					logger.info(mobileDeviceCtx.logPrefix + "mobileCreds:  " + DoorRef(door))

					// convert the Cred to a LockCred
					try {
						// This is rebuilt per door because schedule and holiday data are scoped to
						// the door's account.
						val schedUnidToOid = buildSchedUnidToOid(door.account, door.node?.nodeId, session)

						val lockCred = buildLockCred(cred, door, now, schedUnidToOid, mobileDeviceCtx, session)
						// don't generate lock credentials with no accesses
						if (lockCred.schedMaskBytes.all { it == 0.toUByte() }) {
							throw SkipDomainObjectException("No access")
						}

						if (door.name == null) {
							throw SkipDomainObjectException("No name")
						}

						if (door.externalId == null) {
							throw SkipDomainObjectException("No externalId")
						}

						// the lock ID can be derived from the door external ID
						val lockId = getLockId(door)

						// generate the shared secret
						val sharedSecret = ByteArray(16)
						// A fresh 16-byte secret is drawn for every cred/door pair on every
						// request, so earlier secrets are never reused.
						val rand = SecureRandom()
						rand.nextBytes(sharedSecret)

						// introduce the credential and the shared secret to the lock
						val lockCredAuthorization = LockCredAuthorization()
						lockCredAuthorization.lockId = lockId
						lockCredAuthorization.mobileId = mobileId
						lockCredAuthorization.cred = lockCred
						lockCredAuthorization.numSharedSecretBytes = sharedSecret.size.toByte()
						// The authorization gets its own copy, and the original array is what goes
						// base64-encoded into the response element.
						lockCredAuthorization.sharedSecretBytes = sharedSecret.clone().asUByteArray()

						// add the schedule unid to lock credential
						for ((schedUnid, schedOid) in schedUnidToOid) {
							// Schedule OIDs start at 2, so OID 2 goes in slot 0; for example, OID
							// 5 fills slot 3.
							val schedIndex = (schedOid.toUInt() - 2u)
							lockCredAuthorization.schedUnids[schedIndex.toInt()] = schedUnid.toUInt()
							// numSchedUnids only grows, ending at the highest slot used plus one,
							// so the map's iteration order does not matter. With OIDs 5 and 2 the
							// count is 4, and slots 1 and 2 keep their default values.
							if (schedIndex + 1u >= lockCredAuthorization.numSchedUnids.toUInt()) {
								lockCredAuthorization.numSchedUnids = (schedIndex + 1u).toUByte()
							}
						}

						val lockCredAuthorizationPacket = LockPacket()
						lockCredAuthorizationPacket.setContent(lockCredAuthorization)

						val hExpires = LockDateTime_ToSecond()

						// create the LockBundleHeader object
						val lockBundleHeader = LockBundleHeader(
								LockIdentificationType.AUTHORITATIVE_SOURCE,
								LockIdentificationType.MOBILE,
								LockIdentificationType.LOCK,
								0,
								mobileId,
								lockId,
								hExpires,
								false,
								1)
						val bundleHeaderPacket = LockPacket()
						bundleHeaderPacket.setContent(lockBundleHeader)

						// serialize the bundle header and the credential authorization to LockPackets
						val packets = arrayOf(bundleHeaderPacket, lockCredAuthorizationPacket)

						val opaqueContent = toOpaqueContentBase64(listOf(*packets), door, session)
						logger.info(mobileDeviceCtx.logPrefix + "mobileCreds:  toLockCred: opaqueContent=" + opaqueContent)

						val groupedCredentialElement = GroupedCredentialElement(
							lockId,
							opaqueContent,
							lockCred,
							toBase64(sharedSecret))

						groupedCredentialElements.add(groupedCredentialElement)
					} catch (e: SkipDomainObjectException) {
						logger.info(mobileDeviceCtx.logPrefix + "mobileCreds:  toLockCred: " +
							CredRef(cred) + " " + DoorRef(door) + ": " + e)
					} catch (e: UnconvertableDomainObjectException) {
						logger.info(mobileDeviceCtx.logPrefix + "mobileCreds:  toLockCred: " +
							CredRef(cred) + " " + DoorRef(door) + ": " + e)
					}
				}
				// The credential is added even when it has no door elements.
				val groupedCredential = GroupedCredential(
					cred.unid,
					cred.name,
					isAdmin,
					groupedCredentialElements)

				groupedCredentials.add(groupedCredential)
			}
			logger.info(mobileDeviceCtx.logPrefix + "mobileCreds: groupedCredentials: " + groupedCredentials.size)

			val resultObject = MobileCredsResult(
					updateId,
					groupedCredentials)

			jweJson(resultObject, ctx, mobileDeviceCtx, "mobileCreds")
			// The commit runs only after the response body is written, so a failure while writing
			// skips it.
			DbFacade.flushAndCommitIfTransactionActive(session)
		} catch (e: HttpStatusCodeException) {
			logger.warn(logPrefix + "mobileCreds: " + e)
			throw e
		} catch (e: Exception) {
			logger.error(logPrefix + "mobileCreds: " + e, e)
			throw e
		} finally {
			// The session is closed on every path, including rethrown exceptions.
			dbFacade.closeSession(session)
		}
	}

	private fun buildSchedUnidToOid(account: Account?, nodeId: Long?, session: Session): Map<Int, UByte > {
		val schedUnidToOid = HashMap<Int, UByte>()

		val holTypeCriteria = DetachedCriteria.forClass(HolType::class.java)
		DbFacade.addAccountCriteria(account, holTypeCriteria)
		// Sorting by unid gives the same input order on every call for the same data.
		holTypeCriteria.addOrder(Order.asc(ObjPropertyAuto.HolType.unid.propertyName))
		val holTypes = DbFacade.getExecutableCriteria(holTypeCriteria, session).list() as List<HolType>
		val holTypeUnidToIndex = domain2Z9Lock.buildHolTypeUnidToIndex(holTypes)
		val holCal = DbFacade.getSingletonHolCal(session, account)
		val lockDbChangeHol = LockDbChange_Hol()
		domain2Z9Lock.toLockHols(holCal ?: HolCal(), holTypeUnidToIndex, lockDbChangeHol)

		val schedCriteria = DetachedCriteria.forClass(Sched::class.java)
		DbFacade.addAccountCriteria(account, schedCriteria)
		schedCriteria.addOrder(Order.asc(ObjPropertyAuto.Sched.unid.propertyName))
		val scheds = DbFacade.getExecutableCriteria(schedCriteria, session).list() as List<Sched>
		val lockDbChangeSched = LockDbChange_Sched()
		domain2Z9Lock.toLockScheds(scheds, holTypeUnidToIndex, schedUnidToOid, lockDbChangeSched)

		return schedUnidToOid
	}

	private fun buildLockCred(
		cred: Cred,
		door: Door,
		now: DateTime,
		schedUnidToOid: Map<Int, UByte>,
		mobileDeviceCtx: MobileDeviceContext,
		session: Session): LockCred {

		// the lock ID can be derived from the door's externalId
		if (door.externalId == null) {
			throw SkipDomainObjectException("Door has no externalId")
		}
		@Suppress("UNUSED_VARIABLE")
		val lockId = getLockId(door)

		// A door without its own time zone falls back to the server's default zone.
		val timeZoneId: String = domain2Z9Lock.getTimeZone(door) ?: DateTimeZone.getDefault().id
		val dateTimeZone: DateTimeZone = DateTimeZone.forID(timeZoneId)
		val dataLayoutCriteria = DetachedCriteria.forClass(DataLayout::class.java)
		DbFacade.addAccountCriteria(door, dataLayoutCriteria)
		// Priority decides the order, and unid breaks ties so the order is fixed.
		dataLayoutCriteria.addOrder(Order.asc(ObjPropertyAuto.DataLayout.priority.propertyName))
		dataLayoutCriteria.addOrder(Order.asc(ObjPropertyAuto.DataLayout.unid.propertyName))
		val dataLayouts = DbFacade.getExecutableCriteria(dataLayoutCriteria, session).list() as List<DataLayout>
		if (logger.isDebugEnabled) {
			logger.debug(mobileDeviceCtx.logPrefix + "buildLockCred: "
				+ DoorRef(door) + ": dataLayouts: "+ dataLayouts.size)
		}
		return domain2Z9Lock.toLockCred(cred, dateTimeZone, door, schedUnidToOid, dataLayouts, now)
	}

	private fun nextNocId(): ULong {
		synchronized(mostRecentNocIdGuard) {

			val ts = System.currentTimeMillis().toULong()
			// This keeps IDs strictly increasing even when two calls land in the same millisecond
			// or the clock steps back. For example, if the last ID was 1000 and the clock reads
			// 1000, the next ID is 1001. The lock makes concurrent callers get distinct values.
			if (ts > mostRecentNocId)
				mostRecentNocId = ts
			else
				++mostRecentNocId

			return mostRecentNocId
		}
	}
}
