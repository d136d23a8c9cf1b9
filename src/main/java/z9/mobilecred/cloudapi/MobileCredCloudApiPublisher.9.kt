package z9.mobilecred.cloudapi

import io.javalin.http.Context
import java.security.MessageDigest
import org.apache.commons.codec.binary.Base64
import org.hibernate.Session
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.z9lockio.protocol.LockBundleHeader
import z9.drivers.z9lockio.protocol.LockEvtBatch
import z9.drivers.z9lockio.protocol.LockEvtControl
import z9.drivers.z9lockio.protocol.LockIdentificationType
import z9.drivers.z9lockio.protocol.LockPacket
import z9.drivers.z9lockio.protocol.LockPublicKeyExchange
import z9.mobilecred.cloudapi.data.NOCPayloadClassification
import z9.mobilecred.cloudapi.data.NOCUploadAvailableRequest
import z9.mobilecred.cloudapi.data.NOCUploadAvailableResponse
import z9.mobilecred.cloudapi.data.NOCUploadRequest
import z9.mobilecred.cloudapi.data.NOCUploadResponse
import z9.obfuscation.Obfuscate
import z9.om.cred.Cred
import z9.om.cred.encryptionkeys.EncryptionKeyRef
import z9.om.cred.priv.DoorAccessPriv
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.types.Door
import z9.protocol_kotlin.BasicSerializer
import z9.webserver.BadRequestException
import z9.webserver.HttpStatusCodeException
import z9.xml.DoorRef

@Obfuscate
class MobileCredCloudApiPublisher : DriverBase() {
	private fun doorAccessPrivGivingAccessToDoor(door: Door): Set<DoorAccessPriv> {
		val result = LinkedHashSet<DoorAccessPriv>()
		for (e in door.doorAccessPrivElements) {
			val doorAccessPriv = e.doorAccessPriv
			result.add(doorAccessPriv)
		}
		return result
	}

	private fun credWithAccessToDoor(door: Door): Set<Cred> {
		val result = LinkedHashSet<Cred>()
		for (pb in door.credPrivBindings) {
			val cred = pb.cred
			if (cred != null)
				result.add(cred)
		}
		for (pb in door.credHolderPrivBindings) {
			val credHolder = pb.credHolder
			if (credHolder != null)
				for (cred in credHolder.creds)
					result.add(cred!!)
		}
		for (doorAccessPriv in doorAccessPrivGivingAccessToDoor(door)) {
			for (pb in doorAccessPriv.credPrivBindings) {
				val cred = pb.cred
				if (cred != null)
					result.add(cred)
			}
			for (pb in doorAccessPriv.credHolderPrivBindings) {
				val credHolder = pb.credHolder
				if (credHolder != null)
					for (cred in credHolder.creds)
						result.add(cred!!)
			}
		}
		return result
	}

	private fun toNOCPayloadClassification(p: LockPacket): NOCPayloadClassification {
		return when (p.content.contentType.toInt()) {
			41 -> NOCPayloadClassification.PUBLIC_KEY_EXCHANGE
			2 -> NOCPayloadClassification.DB_CHANGE_CONFIG
			30 -> NOCPayloadClassification.DB_CHANGE_CRED
			27 -> NOCPayloadClassification.DB_CHANGE_HOL
			28 -> NOCPayloadClassification.DB_CHANGE_SCHED
			29 -> NOCPayloadClassification.DB_CHANGE_SCHED_POLICY
			4 -> if ((p.content as LockEvtControl).priority) NOCPayloadClassification.EVT_CONTROL_PRIORITY else NOCPayloadClassification.EVT_CONTROL_NON_PRIORITY
			else -> throw Exception("Unexpected LockPacket.content.contentType: ${p.content.contentType}")
		}
	}

	// SHA-256 over the lock id, the serialized packet and the key identifier
	private fun contentHash(p: LockPacket, lockId: ULong, encryptionKeyRef: EncryptionKeyRef): String {
		val bufLen = MAX_PROTOCOL_SERIALIZED_LEN
		val buf = ByteArray(bufLen.toInt())
		val serializer = BasicSerializer(buf, 0, bufLen)
		serializer.writeULong(lockId)
		p.serialize(serializer)
		serializer.flush()
		val serialized = buf.sliceArray(0..<serializer.curPos)
		val keyIdentifierBytes = encryptionKeyRef.keyIdentifier!!.toByteArray()
		val serializedWithKeyIdentifier = serialized + keyIdentifierBytes
		val hash = MessageDigest.getInstance("SHA-256").digest(serializedWithKeyIdentifier)
		return Base64().encodeToString(hash)
	}

	private lateinit var nocPayloadTracker: NOCPayloadTracker

	private fun nocUploadAvailable(ctx: Context) {
		var logPrefix = ""
		val mobileIdStr = ctx.formParam("mobileId") ?: throw BadRequestException("Missing form parameter: mobileId")
		val jweContent = ctx.formParam("jweContent") ?: throw BadRequestException("Missing form parameter: jweContent")
		if(logger.isDebugEnabled)
			logger.debug("post: ${ctx.path()}")
		val session = dbFacade.openSession()
		try {
			val mobileDeviceCtx = loadMobileDeviceContext(mobileIdStr, session!!, "nocUploadAvailable")
			logPrefix = mobileDeviceCtx.logPrefix
			val parsedNOCUploadAvailableRequest = decryptAndParseJson(mobileDeviceCtx, jweContent, "nocUploadAvailable", NOCUploadAvailableRequest::class.java)

			///////////////////////////////////////////////////////////
			///// NOT YET IMPLEMENTED: Delete some of these NOCs from the mobile device, else those that are on the mobile that aren't in this list will be uploaded.
			///////////////////////////////////////////////////////////

			val nocIdsToDelete = mutableListOf<ULong>()
			val nocIdsToUpload = mutableListOf<ULong>()
			for (nocId in parsedNOCUploadAvailableRequest.onMobileDevice)
				nocIdsToUpload.add(nocId)
			val resultObject = NOCUploadAvailableResponse(nocIdsToDelete, nocIdsToUpload)
			jweJson(resultObject, ctx, mobileDeviceCtx, "nocUploadAvailable")
			DbFacade.flushAndCommitIfTransactionActive(session)
		}
		catch(e: HttpStatusCodeException) {
			logger.warn("${logPrefix}nocUploadAvailable: $e")
			throw e
		}
		catch(e: Exception) {
			logger.error("${logPrefix}nocUploadAvailable: $e", e)
			throw e
		}
		finally {
			dbFacade.closeSession(session)
		}
	}

	private fun nocUpload(ctx: Context) {
		var logPrefix = ""
		val mobileIdStr = ctx.formParam("mobileId") ?: throw BadRequestException("Missing form parameter: mobileId")
		val jweContent = ctx.formParam("jweContent") ?: throw BadRequestException("Missing form parameter: jweContent")
		if(logger.isDebugEnabled)
			logger.debug("post: ${ctx.path()}")
		val session: Session = dbFacade.openSession()
		try {
			val mobileDeviceCtx = loadMobileDeviceContext(mobileIdStr, session, "nocUpload")
			logPrefix = mobileDeviceCtx.logPrefix
			val mobileDevice = mobileDeviceCtx.mobileDevice
			val mobileId = mobileDeviceCtx.mobileId
			val parsedNOCUploadRequest = decryptAndParseJson(mobileDeviceCtx, jweContent, "nocUpload", NOCUploadRequest::class.java)

			val nocIdsToDelete = mutableListOf<ULong>() // These NOCs will be pruned from the mobile
			for (p in parsedNOCUploadRequest.upload) {
				val externalId = java.lang.Long.toUnsignedString(p.lockId.toLong())
				val door = DbFacade.findDevByExternalId(session, externalId, DevPlatform.Z9_LOCK, DevType.DOOR) as Door?
				if(door == null) {
					logger.warn("${mobileDeviceCtx.logPrefix}nocUpload: Door not found with externalId=$externalId")
				}
				else {
					if(p.opaque) {
						val opaqueContentEncryptedBase64 = p.content
						val lockPackets: List<LockPacket> = try {
							fromOpaqueContentBase64(opaqueContentEncryptedBase64, door, session)
						}
						catch(e: Exception) {
							logger.warn("${mobileDeviceCtx.logPrefix}Offending content from ${DoorRef(door)}: $opaqueContentEncryptedBase64")
							logger.warn("${mobileDeviceCtx.logPrefix}Unable to decode/decrypt opaque content from ${DoorRef(door)}: $e", e)
							emptyList<LockPacket>()
						}
						if(lockPackets.isNotEmpty()) {
							if(logger.isDebugEnabled)
								logger.debug("${mobileDeviceCtx.logPrefix}nocUpload: opaque: door=${DoorRef(door)} lockPackets=$lockPackets")
							val lockBundleHeader = lockPackets[0].content as LockBundleHeader
							if(lockBundleHeader.origin != LockIdentificationType.LOCK)
								logger.warn("${mobileDeviceCtx.logPrefix}Unexpected LockBundleHeader.origin=${lockBundleHeader.origin} from ${DoorRef(door)}")
							else if(lockBundleHeader.originId != p.lockId)
								logger.warn("${mobileDeviceCtx.logPrefix}Unexpected LockBundleHeader.originId=${lockBundleHeader.originId}, NOCPayload.lockId=${p.lockId} from ${DoorRef(door)}")
							else {
								for (i2 in 1..<lockPackets.size) {
									val lockPacket = lockPackets[i2]
									if (lockPacket.content.contentType.toInt() == 5) {
										val content = lockPacket.content as LockEvtBatch
										onLockEvtBatch(content, door, session)
									}
								}
								nocPayloadTracker.uploadedByMobileDevice(mobileDevice, p, lockPackets, door, session)
							}
						}
					} // if opaque
					else {
						// Transparent content is not encrypted by the lock, so its origin is checked against the payload
						val transparentContentBase64 = p.content
						val lockPackets: List<LockPacket> = try {
							fromTransparentContentBase64(transparentContentBase64)
						}
						catch(e: Exception) {
							logger.warn("${mobileDeviceCtx.logPrefix}Offending content from ${DoorRef(door)}: $transparentContentBase64")
							throw BadRequestException("Unable to parse content from ${DoorRef(door)}: ${e.message}", e)
						}
						val lockBundleHeader = lockPackets[0].content as LockBundleHeader
						when (lockBundleHeader.origin) {
							LockIdentificationType.LOCK -> {
								if (lockBundleHeader.originId != p.lockId) throw BadRequestException("Unexpected LockBundleHeader.originId=${lockBundleHeader.originId}, LockBundleHeader.origin=${lockBundleHeader.origin}, NOCPayload.lockId=${p.lockId}")
								for (i2 in 1..<lockPackets.size) {
									val lockPacket = lockPackets[i2]
									if (lockPacket.content.contentType.toInt() == 41) {
										val content = lockPacket.content as LockPublicKeyExchange
										onLockPublicKeyExchange(content, door, session, mobileDeviceCtx.mobileDevice)
									} else
										logger.warn("${mobileDeviceCtx.logPrefix}Ignoring unexpected LockPacket.content.contentType=${lockPacket.content.contentType} from LockBundleHeader.origin=${lockBundleHeader.origin}")
								}
							}

							LockIdentificationType.MOBILE -> {
								if (lockBundleHeader.originId != mobileId) throw BadRequestException("Unexpected LockBundleHeader.originId=${lockBundleHeader.originId}, LockBundleHeader.origin=${lockBundleHeader.origin}, NOCPayload.lockId=${p.lockId}")
								logger.info("${mobileDeviceCtx.logPrefix}nocUpload: ACCEPT_LOCK_EVT_BATCH_FROM_MOBILE_ORIGIN=true: LockBundleHeader.origin=${lockBundleHeader.origin}, LockBundleHeader.originId=${lockBundleHeader.originId}, NOCPayload.lockId=${p.lockId}")
								for (i2 in 1..<lockPackets.size) {
									val lockPacket = lockPackets[i2]
									if (lockPacket.content.contentType.toInt() == 5) {
										val content = lockPacket.content as LockEvtBatch
										onLockEvtBatch(content, door, session)
									} else
										logger.warn("${mobileDeviceCtx.logPrefix}Ignoring unexpected LockPacket.content.contentType=${lockPacket.content.contentType} from LockBundleHeader.origin=${lockBundleHeader.origin}")
								}
							}

							else -> throw BadRequestException("Unexpected LockBundleHeader.origin=${lockBundleHeader.origin}")
						}
					} // ! if opaque
				} // if door known
				nocIdsToDelete.add(p.nocId)
			} // for upl iter
			val resultObject = NOCUploadResponse(nocIdsToDelete)
			jweJson(resultObject, ctx, mobileDeviceCtx, "nocUpload")
			DbFacade.flushAndCommitIfTransactionActive(session)
		}
		catch(e: HttpStatusCodeException) {
			logger.warn("${logPrefix}nocUpload: $e")
			throw e
		}
		catch(e: Exception) {
			logger.error("${logPrefix}nocUpload: $e", e)
			throw e
		}
		finally {
			dbFacade.closeSession(session)
		}
	}

	private val MAX_PROTOCOL_SERIALIZED_LEN: Int
}
