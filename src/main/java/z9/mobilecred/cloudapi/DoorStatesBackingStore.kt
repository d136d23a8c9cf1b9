package z9.mobilecred.cloudapi

import z9.om.dev.types.Door

/**
 * Interface for the backing store for mapping from door unid to "door state".
 * This map may be partition to local storage, or it may be part of a
 * distributed cache.
 */
interface DoorStatesBackingStore {

  /**
   * Fetch door state from the backing store if it already exists.
   * If it does not exist in the backing store, then create a new one,
   * store it in the backing store, and return it.
   */
  fun getOrCreate(door: Door): DoorState

  /**
   * Fetch door state for a given unid.
   *
   * @return The door state, or null.
   */
  operator fun get(doorUnid: Int): DoorState?

  /**
   * Store/Update the door state (keyed off doorState.doorUnid).
   */
  fun put(doorState: DoorState)

  /**
   * Notify the backing store that the DoorState record has been mutated.
   * If the backing store keeps the records in local process, then this function no-ops.
   * If the backing store keeps the records in a distributed cache, then the cache
   * is updated with the record.
   */
  fun update(doorState: DoorState)

  /**
   * Determine if the backing store already has state for the given doorUnid.
   */
  operator fun contains(doorUnid: Int): Boolean

  /**
   * Remove the door state for the given doorUnid.
   */
  fun remove(doorUnid: Int)
}
