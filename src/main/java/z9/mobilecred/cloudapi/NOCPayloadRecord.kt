/*
 * Describes one NOC payload handed to a mobile device for a lock: the ids, the payload, its
 * content hash and a state that starts at DOWNLOADED_TO_MOBILE_DEVICE. The constructor looks past
 * the first packet of the bundle for db change packets and keeps the requestId of the first one
 * found. A bundle holding only an event control or a key exchange therefore gets a null
 * dbChangeRequestId.
 */
package z9.mobilecred.cloudapi

import java.io.Serializable
import z9.drivers.z9lockio.protocol.LockDbChange_Config
import z9.drivers.z9lockio.protocol.LockDbChange_Cred
import z9.drivers.z9lockio.protocol.LockDbChange_Hol
import z9.drivers.z9lockio.protocol.LockDbChange_Sched
import z9.drivers.z9lockio.protocol.LockDbChange_SchedPolicy
import z9.drivers.z9lockio.protocol.LockPacket
import z9.mobilecred.cloudapi.data.NOCPayload

typealias MobileId = ULong
typealias LockId = ULong
typealias DbChangeRequestId = Long

class NOCPayloadRecord(val mobileId: MobileId, val lockId: LockId, val nocPayload: NOCPayload,
                       lockPackets: List<LockPacket>, val contentHash: String) : Serializable {
    val dbChangeRequestId : Long?
    var state: NOCPayloadRecordState = NOCPayloadRecordState.DOWNLOADED_TO_MOBILE_DEVICE

    init {
        val dbChangeRequestIds: MutableList<Long> = mutableListOf()
        // The first packet is skipped; the request id is taken from the db change packets that follow it.
        for (i in 1 until lockPackets.size) {
            val lockPacket = lockPackets[i]
            val dbChangeRequestId = when (lockPacket.content.contentType) {
                LockDbChange_Config.DISCRIMINATOR -> {
                    (lockPacket.content as LockDbChange_Config).requestId
                }
                LockDbChange_Hol.DISCRIMINATOR -> {
                    (lockPacket.content as LockDbChange_Hol).requestId
                }
                LockDbChange_Sched.DISCRIMINATOR -> {
                    (lockPacket.content as LockDbChange_Sched).requestId
                }
                LockDbChange_SchedPolicy.DISCRIMINATOR -> {
                    (lockPacket.content as LockDbChange_SchedPolicy).requestId
                }
                LockDbChange_Cred.DISCRIMINATOR -> {
                    (lockPacket.content as LockDbChange_Cred).requestId
                }
                else -> {
                    null
                }
            }
            dbChangeRequestId?.apply { dbChangeRequestIds.add(dbChangeRequestId) }
        }
        // For example, packets header, LockDbChange_Hol with requestId 77 give 77, while header,
        // LockEvtControl give null; the packet list itself is not kept.
        this.dbChangeRequestId = if (dbChangeRequestIds.isEmpty()) null else dbChangeRequestIds[0]
    }
}
