/*
 * Tracks lock packet bundles that a mobile device carries between the authoritative source and a
 * lock, and keeps all state in a NOCPayloadTrackerBackingStore. A download is validated and stored
 * as a record keyed by mobile id and lock id. A later upload from the lock confirms database
 * change requests by request id and adds ranges of consumed events per lock and priority. Callers
 * can then ask whether a content hash was already downloaded by a device, which payload ids a
 * device may delete, and which event ranges a lock has reported. Clearing a door asks the store to
 * drop what it holds for that door's lock.
 */
package z9.mobilecred.cloudapi

import org.apache.logging.log4j.Logger
import org.hibernate.Session
import z9.drivers.z9lockio.protocol.LockBundleHeader
import z9.drivers.z9lockio.protocol.LockDbChangeResp
import z9.drivers.z9lockio.protocol.LockEvt
import z9.drivers.z9lockio.protocol.LockEvtBatch
import z9.drivers.z9lockio.protocol.LockEvtIdentifier
import z9.drivers.z9lockio.protocol.LockEvtIdentifierRange
import z9.drivers.z9lockio.protocol.LockIdentificationType
import z9.drivers.z9lockio.protocol.LockPacket
import z9.mobilecred.cloudapi.data.NOCPayload
import z9.obfuscation.Obfuscate
import z9.om.dev.types.Door
import z9.om.mobile.MobileDevice
import z9.util.UnobfuscatedLoggerFactory
import z9.xml.DoorRef

internal val trackerLogger: Logger = UnobfuscatedLoggerFactory.getLogger(
  NOCPayloadTracker::class.java,
  "z9.mobilecred.cloudapi",
  "NOCPayloadTracker"
)

/**
 * Every bundle is checked before the store is touched, so a malformed bundle throws
 * IllegalArgumentException, or ClassCastException when the first packet is not a header, and
 * nothing is stored.
 */
@Obfuscate
class NOCPayloadTracker(private val backingStore: NOCPayloadTrackerBackingStore) {
    // The lock is identified by the door's external id as a ULong, and the prefix only labels the
    // store's log output.
    fun clearByDoor(door: Door) {
        val lockId = door.externalId.toULong()
        val logPrefix = logPrefix(door)
        backingStore.removeByLockId(lockId, logPrefix)
    }

    // Delegates straight to the store; true means the store already holds a download of this
    // content hash by this mobile id.
    fun wasAlreadyDownloadedByMobileDevice(contentHash: String, mobileId: ULong): Boolean {
        return backingStore.getWasAlreadyDownloadedByMobileDevice(contentHash, mobileId)
    }

    // Records a bundle handed to a device for delivery to a lock. The list must be the header
    // followed by exactly packetCount packets. The header must route from authoritative source id
    // 0 through this mobile to this lock.
    fun downloadedByMobileDevice(
        mobileDevice: MobileDevice, nocPayload: NOCPayload, lockPackets: List<LockPacket>,
        contentHash: String, door: Door, session: Session,
    ) {
        val mobileId = mobileDevice.mobileId.toULong()
        val lockId = door.externalId.toULong()
        val logPrefix = mobileDevice.logPrefix()

        if (logger.isDebugEnabled) logger.debug(
            "${logPrefix}downloadedByMobileDevice: mobileId=${mobileId} lockId=${lockId} nocId=${nocPayload.nocId}"
        )

        // sanity check
        if (lockPackets.size < 2) {
            throw IllegalArgumentException("Expected at least 2 LockPackets")
        }
        // The cast throws ClassCastException when the first packet's content is not a bundle
        // header.
        val lockBundleHeader = lockPackets[0].content as LockBundleHeader
        // Example: packetCount 3 requires a list of 4, the header plus three packets.
        if (lockPackets.size != lockBundleHeader.packetCount.toInt() + 1) {
            throw IllegalArgumentException("number of LockPacket does not match LockBundleHeader")
        }
        if (lockBundleHeader.origin != LockIdentificationType.AUTHORITATIVE_SOURCE) {
            throw IllegalArgumentException("Expected lockBundleHeader.origin=${LockIdentificationType.AUTHORITATIVE_SOURCE}: ${lockBundleHeader.origin}")
        }
        // Both directions require id 0 for the authoritative source end of the route.
        if (lockBundleHeader.originId != 0uL) {
            throw IllegalArgumentException("Expected lockBundleHeader.originId=0): ${lockBundleHeader.originId}")
        }
        if (lockBundleHeader.intermediary != LockIdentificationType.MOBILE) {
            throw IllegalArgumentException("Expected lockBundleHeader.intermediary=${LockIdentificationType.MOBILE}: ${lockBundleHeader.intermediary}")
        }
        if (lockBundleHeader.intermediaryId != mobileId) {
            throw IllegalArgumentException("Expected lockBundleHeader.intermediaryId=${mobileId}: ${lockBundleHeader.intermediaryId}")
        }
        if (lockBundleHeader.destination != LockIdentificationType.LOCK) {
            throw IllegalArgumentException("Expected lockBundleHeader.destination=${LockIdentificationType.LOCK}: ${lockBundleHeader.destination}")
        }
        if (lockBundleHeader.destinationId != lockId) {
            throw IllegalArgumentException("Expected lockBundleHeader.destinationId=${lockId}: ${lockBundleHeader.destinationId}")
        }

        // This is reached only when every header check has passed.
        val r = NOCPayloadRecord(mobileId, lockId, nocPayload, lockPackets, contentHash)
        backingStore.setDownloadedByMobileDevice(r)
    }

    // Handles a bundle a device brought back from a lock. The route must be the reverse of a
    // download: from this lock, through this mobile, to authoritative source id 0. Database change
    // responses confirm stored records, and event batches become consumed ranges for the lock.
    fun uploadedByMobileDevice(
        mobileDevice: MobileDevice, nocPayload: NOCPayload, lockPackets: List<LockPacket>,
        door: Door, session: Session,
    ) {
        val mobileId = mobileDevice.mobileId.toULong()
        val lockId = door.externalId.toULong()
        val logPrefix = mobileDevice.logPrefix()

        if (logger.isDebugEnabled) logger.debug(
            "${logPrefix}uploadedByMobileDevice: mobileId=${mobileId} lockId=${lockId} nocId=${nocPayload.nocId}"
        )

        // sanity check
        if (lockPackets.size < 2) {
            throw IllegalArgumentException("Expected at least 2 LockPackets")
        }
        val lockBundleHeader = lockPackets[0].content as LockBundleHeader
        if (lockPackets.size != lockBundleHeader.packetCount.toInt() + 1) {
            throw IllegalArgumentException("number of LockPacket does not match LockBundleHeader")
        }
        if (lockBundleHeader.origin != LockIdentificationType.LOCK) {
            throw IllegalArgumentException("Expected lockBundleHeader.origin=${LockIdentificationType.LOCK}: ${lockBundleHeader.origin}")
        }
        if (lockBundleHeader.originId != lockId) {
            throw IllegalArgumentException("Expected lockBundleHeader.originId=${lockId}: ${lockBundleHeader.originId}")
        }
        if (lockBundleHeader.intermediary != LockIdentificationType.MOBILE) {
            throw IllegalArgumentException("Expected lockBundleHeader.intermediary=${LockIdentificationType.MOBILE}: ${lockBundleHeader.intermediary}")
        }
        if (lockBundleHeader.intermediaryId != mobileId) {
            throw IllegalArgumentException("Expected lockBundleHeader.intermediaryId=${mobileId}: ${lockBundleHeader.intermediaryId}")
        }
        if (lockBundleHeader.destination != LockIdentificationType.AUTHORITATIVE_SOURCE) {
            throw IllegalArgumentException("Expected lockBundleHeader.destination=${LockIdentificationType.AUTHORITATIVE_SOURCE}: ${lockBundleHeader.destination}")
        }
        if (lockBundleHeader.destinationId != 0uL) {
            throw IllegalArgumentException("Expected lockBundleHeader.destinationId=0): ${lockBundleHeader.destinationId}")
        }

        // Results are gathered over the whole bundle first, so the store is updated only after
        // every packet has been scanned.
        val dbChangeRequestIds = mutableListOf<Long>()
        val priorityRanges: MutableList<LockEvtIdentifierRange> = mutableListOf()
        val nonPriorityRanges: MutableList<LockEvtIdentifierRange> = mutableListOf()

        // Starts at 1 to skip the header; content types other than the two below are ignored.
        for (i in 1..<lockPackets.size) {
            val lockPacket = lockPackets[i]
            when (lockPacket.content.contentType) {
                // db change response
                LockDbChangeResp.DISCRIMINATOR -> {
                    val content = lockPacket.content as LockDbChangeResp
                    dbChangeRequestIds.add(content.requestId)
                }

                // event batch
                LockEvtBatch.DISCRIMINATOR -> {
                    val content = lockPacket.content as LockEvtBatch
                    // The infix and binds tighter than >, so the count is masked to its low 8 bits
                    // before the test, and a batch with a count of 0 adds no range.
                    if (content.evtCount.toInt() and 0xff > 0) {
                        // Priority and non-priority ranges go to separate lists because the store
                        // keeps them apart per lock.
                        if (content.priority) priorityRanges.add(content.toLockIdentifierRange()) else
                            nonPriorityRanges.add(content.toLockIdentifierRange())
                    }
                }
            }
        }

        // Every id is passed to the store even after one matches; the warning fires only when none
        // of them matched.
        if (dbChangeRequestIds.isNotEmpty()) {
            var anyMatch = false // used for warning
            for (dbChangeRequestId in dbChangeRequestIds) {
                if (backingStore.setConfirmedProcessedByLock(dbChangeRequestId, logPrefix)) anyMatch = true
            }
            if (!anyMatch) {
                logger.warn("${logPrefix}uploadedByMobileDevice: Found no matching NOCPayloadRecord with for dbChangeRequestIds=${dbChangeRequestIds}")
            }
        }
        // Each list is handed over in a single call, and an empty list causes no call.
        if (priorityRanges.isNotEmpty()) {
            if (logger.isDebugEnabled) {
                for (r in priorityRanges) {
                    logger.debug("${logPrefix}uploadedByMobileDevice: lockId=${lockId} priority=true, adding to evtConsumeRangesByLockId: ${r}")
                }
            }
            backingStore.addEvtConsumeRanges(lockId, priorityRanges, true)
        }
        if (nonPriorityRanges.isNotEmpty()) {
            if (logger.isDebugEnabled) {
                for (r in nonPriorityRanges) {
                    logger.debug("${logPrefix}uploadedByMobileDevice: lockId=${lockId} priority=false, adding to evtConsumeRangesByLockId: ${r}")
                }
            }
            backingStore.addEvtConsumeRanges(lockId, nonPriorityRanges, false)
        }
    }

    // Returns the ids from the given list that the store reports as deletable. An empty input
    // returns an empty list without querying the store.
    fun readyToDeleteOnMobileDevice(
        mobileDevice: MobileDevice, nocIds: List<ULong>, session: Session
    ): List<ULong> {
        val logPrefix = mobileDevice.logPrefix()
        if (nocIds.isEmpty()) {
            return listOf()
        }
        val result = backingStore.getReadyToDeleteOnMobileDevice(nocIds, logPrefix)
        if (logger.isDebugEnabled) logger.debug("${logPrefix}readyToDeleteOnMobileDevice: returning ${result.size} nocIds")
        return result
    }

    // Builds a range from the batch's first and last events, each reduced to date-time and event
    // code. Example: with a masked count of 5, start comes from evt[0] and stop from evt[4]. With
    // a count of 0, the range is returned with neither end assigned.
    private fun LockEvtBatch.toLockIdentifierRange(): LockEvtIdentifierRange {
        val result = LockEvtIdentifierRange()
        if (evtCount.toInt() and 0xff < 1) return result
        result.start = evt[0].toLockEvtIdentifier()
        result.stop = evt[(evtCount.toInt() and 0xff) - 1].toLockEvtIdentifier()
        return result
    }

    private fun LockEvt.toLockEvtIdentifier(): LockEvtIdentifier {
        val result = LockEvtIdentifier()
        result.dateTime = dateTime
        result.evtCode = evtCode
        return result
    }

    // Returns the ranges stored for the door's lock and the given priority, as added by uploads;
    // debug logging prints each one.
    fun getLockEvtConsumeRanges(
        door: Door, priority: Boolean,
    ): List<LockEvtIdentifierRange> {
        val lockId = door.externalId.toULong()
        val result = backingStore.getLockEvtConsumeRanges(lockId, priority)
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix(door)}getLockEvtConsumeRanges lockId=${lockId} priority=${priority}, returning: ${result.size}")
            result.forEach {
                logger.debug(" $it")
            }
        }
        return result
    }

    // Used by the door-based calls: the door reference in brackets, followed by a space.
    private fun logPrefix(door: Door): String = "[" + DoorRef(door) + "] "
}
