/*
 * Holds per-door references built once from a Door, plus the id of the latest evt batch. Being
 * Serializable, it can be kept in a distributed cache as well as in memory.
 */
package z9.mobilecred.cloudapi

import java.io.Serializable

import z9.drivers.DriverBase
import z9.om.dev.types.Door
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtDevRef
import z9.om.evt.EvtPartitionRef

class DoorState(door: Door) : Serializable {

  val doorRef: EvtDevRef
  val doorUnid: Int?

  val accountRef: EvtAccountRef?
  val accountUnid: Int?

  val partitionRef: EvtPartitionRef?

  val logPrefix: String

  /**
   * The id of the most recent evt batch for this door, or null.
   */
  var lastEvtBatch: Long? = null

  init {
    doorRef = EvtDevRef(door)
    doorUnid = doorRef.unid

    // The account ref and the account unid are null together when the door has no account.
    if(door.account != null) {
      accountRef = EvtAccountRef(door.account)
      accountUnid = door.account.unid
    } else {
      accountRef = null
      accountUnid = null
    }

    partitionRef = if(door.partition != null) EvtPartitionRef(door.partition) else null
    logPrefix = DriverBase.logPrefix(door)
  }
}
