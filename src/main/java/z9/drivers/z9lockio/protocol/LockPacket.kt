/*
 * Frames one lock protocol message as a fixed 16-bit header value, a 16-bit byte count, then a
 * content body whose first byte selects its class. serialize writes a placeholder count,
 * serializes the content, then seeks back to patch in the real length. deserialize checks the
 * header, peeks the type byte to build the matching LockPacketContent subclass, lets that object
 * read itself, and finally compares the bytes consumed with the stored count. The count covers the
 * whole packet, header and count fields included.
 */
package z9.drivers.z9lockio.protocol

import java.io.Serializable

import z9.protocol_kotlin.Deserializer
import z9.protocol_kotlin.ProtocolSerializable
import z9.protocol_kotlin.Serializer
import z9.protocol_kotlin.SerializerException

/**
 * headerBytes is both the value written first and the value an incoming packet must match; content
 * defaults to a fresh LockIdentification.
 */
class LockPacket(val headerBytes: Short = 31289, var bytecount: Short = 0, var content: LockPacketContent = LockIdentification()) : ProtocolSerializable, Serializable {
	override fun serialize(serializer: Serializer) {
		// Positions come from the serializer, so the length is measured from wherever this packet
		// starts in the stream, not from offset 0.
		val initialByteCount = serializer.curPos
		serializer.writeShort(this.headerBytes)
		val byteCountPos = serializer.curPos
		// The current bytecount is only a placeholder here; it is overwritten below once the
		// content length is known.
		serializer.writeShort(this.bytecount)
		this.content.serialize(serializer)

		val finalByteCount = serializer.curPos
		// Example: an opaque body holding 10 bytes takes 1 + 2 + 10 = 13 bytes, so the count is 2
		// + 2 + 13 = 17.
		val bytesForByteCount: Short = (finalByteCount - initialByteCount).toShort()
		// Seeking back patches the count in place, and the later seek to finalByteCount leaves the
		// serializer after the packet for whatever is written next.
		serializer.seek(byteCountPos)
		serializer.writeShort(bytesForByteCount)
		// The field is updated too, so after serialize this object's bytecount equals the value
		// that was written.
		this.bytecount = bytesForByteCount
		serializer.seek(finalByteCount)
	}

	override fun deserialize(deserializer: Deserializer) {
		val initialByteCount = deserializer.curPos

		val headerBytesValue = deserializer.readShort()
		// The comparison is against this object's headerBytes, so a packet constructed with a
		// non-default header accepts only that header.
		if(headerBytesValue != this.headerBytes) throw SerializerException("INCORRECT_STATIC_VALUE")

		// The stored count is kept here and checked only after the body has been read, at the end
		// of this method.
		this.bytecount = deserializer.readShort()
		//Handle switch based on discriminator.

	val discriminator = deserializer.peekByte()
		// The type byte is only peeked because each content class reads it again through
		// LockPacketContent.deserialize and then checks it against its own DISCRIMINATOR. A byte
		// that matches no branch throws UNKNOWN_DISCRIMINATOR. Each branch assigns the new object
		// before it deserializes, so if that call throws, content already holds the partly read
		// replacement.
		when(discriminator) {
		 const_LockPacketContentType_Identification -> { //0
		 	this.content = LockIdentification()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_IdentResult -> { //1
		 	this.content = LockIdentificationResult()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_AdminConfigReq -> { //2
		 	this.content = LockDbChange_Config()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_AdminConfigResp -> { //3
		 	this.content = LockDbChangeResp()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_EventControl -> { //4
		 	this.content = LockEvtControl()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_EventRecord -> { //5
		 	this.content = LockEvtBatch()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_DeviceStateRecordCtrl -> { //6
		 	this.content = LockDevStateRecordControl()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_DeviceStateRecord -> { //7
		 	this.content = LockDevStateRecord()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_GetTimeReq -> { //8
		 	this.content = LockGetTimeReq()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_GetTimeResp -> { //9
		 	this.content = LockGetTimeResp()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_SetTimeReq -> { //10
		 	this.content = LockSetTimeReq()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_SetTimeResp -> { //11
		 	this.content = LockSetTimeResp()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_PushFileChunkReq -> { //12
		 	this.content = LockPushFileChunkReq()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_PushFileChunkResp -> { //13
		 	this.content = LockPushFileChunkResp()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_PullFileChunkReq -> { //14
		 	this.content = LockPullFileChunkReq()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_PullFileChunkResp -> { //15
		 	this.content = LockPullFileChunkResp()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_UpgradeRequest -> { //16
		 	this.content = LockUpgradeReq()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_UpgradeResponse -> { //17
		 	this.content = LockUpgradeResp()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_AdminConfigCfgSchedQueryRequest -> { //18
		 	this.content = LockDbQuery()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_AdminConfigCfgSchedResponse -> { //19
		 	this.content = LockDbQueryResp_Config()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_ActionGrantRequest -> { //20
		 	this.content = LockHostGrantReq()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_ActionGrantResponse -> { //21
		 	this.content = LockHostGrantResp()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_ActionRequest -> { //22
		 	this.content = LockDevActionReq()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_ActionResult -> { //23
		 	this.content = LockDevActionResp()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_PolicyAssertionRequest -> { //24
		 	this.content = LockPolicyAssertionReq()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_PolicyAssertionResponse -> { //25
		 	this.content = LockPolicyAssertionResp()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_ConnectionTermination -> { //26
		 	this.content = LockConnectionTermination()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_AdminConfigHolChange -> { //27
		 	this.content = LockDbChange_Hol()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_AdminConfigSchedChange -> { //28
		 	this.content = LockDbChange_Sched()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_AdminConfigSchedPolChange -> { //29
		 	this.content = LockDbChange_SchedPolicy()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_AdminConfigCredChange -> { //30
		 	this.content = LockDbChange_Cred()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_AdminConfigHolQueryResponse -> { //31
		 	this.content = LockDbQueryResp_Hol()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_AdminConfigSchedQueryResponse -> { //32
		 	this.content = LockDbQueryResp_Sched()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_AdminConfigSchedPolQueryResponse -> { //33
		 	this.content = LockDbQueryResp_SchedPolicy()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_AdminConfigCredQueryResponse -> { //34
		 	this.content = LockDbQueryResp_Cred()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_CredValidationRequest -> { //35
		 	this.content = LockCredAuthorization()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_AccessRequest -> { //37
		 	this.content = LockAccessReq()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_AccessResult -> { //38
		 	this.content = LockAccessResp()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_BundleHeader -> { //40
		 	this.content = LockBundleHeader()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_PublicKeyExchange -> { //41
		 	this.content = LockPublicKeyExchange()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_Opaque -> { //42
		 	this.content = LockOpaqueContent()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_MobileDevBleChallengeNonce -> { //43
		 	this.content = LockMobileBleChallengeNonce()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_GetAdminInfoReq -> { //44
		 	this.content = LockGetAdminInfoReq()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_GetAdminInfoResp -> { //45
		 	this.content = LockGetAdminInfoResp()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_FactoryResetReq -> { //46
		 	this.content = LockFactoryResetReq()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_FactoryResetResp -> { //47
		 	this.content = LockFactoryResetResp()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_FileAvailableReq -> { //48
		 	this.content = LockFileAvailableReq()
		 	this.content.deserialize(deserializer)
		 }
		 const_LockPacketContentType_FileAvailableResp -> { //49
		 	this.content = LockFileAvailableResp()
		 	this.content.deserialize(deserializer)
		 }

			else -> throw SerializerException("UNKNOWN_DISCRIMINATOR")
		}

		// The check spans everything read from the header onward, so a body that consumes fewer or
		// more bytes than the sender counted fails with BYTECOUNT_MISMATCH; toShort keeps only the
		// low 16 bits of the difference.
		val finalByteCount = deserializer.curPos
		val bytesForByteCount = (finalByteCount - initialByteCount).toShort()
		if(this.bytecount != bytesForByteCount) throw SerializerException("BYTECOUNT_MISMATCH")
	}

	/**
	 * The content's own toString supplies the body text, so the body's fields appear nested inside
	 * this packet's brackets.
	 */
	override fun toString(): String {
		var buf = ""
		buf += "LockPacket ["
		buf += " headerBytes=" + this.headerBytes
		buf += " bytecount=" + this.bytecount
		buf += " content=" + this.content
		buf += "]"
		return buf
	}

	companion object {
		const val MAX_SERIALIZED_LEN = 1247
	}
}
