package z9.mobilecred.cloudapi

import java.util.HashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import z9.om.dev.types.Door

/**
 * The default door states backing store - all in memory.
 * This provides a precise place for the door states to be stored or fetched.
 */
class DoorStatesBackingStoreImpl : DoorStatesBackingStore {

  /**
   * The key type is Int? to match DoorState.doorUnid.
   */
  private val doorStates = HashMap<Int?, DoorState>()

  /**
   * Every map access goes through this lock, because HashMap has no synchronization of its own.
   */
  private val guard = ReentrantLock()

  override fun getOrCreate(door: Door): DoorState {
    // The look-up and the put are under one hold of the lock, so two threads cannot both create one.
    guard.withLock {
      val result = get(door.unid)
      if(result != null) return result
      val doorState = DoorState(door)
      put(doorState)
      return doorState
    }
  }

  override operator fun get(doorUnid: Int): DoorState? {
    guard.withLock {
      return doorStates[doorUnid]
    }
  }

  override fun put(doorState: DoorState) {
    val doorUnid = doorState.doorUnid
    guard.withLock {
      doorStates[doorUnid] = doorState
    }
  }

  override fun update(doorState: DoorState) {
    // Since we don't serialize/deserialize, there's nothing to push back.
    // No two threads will have different copies of the pointer "doorState", so
    // there's nothing else to do here.
  }

  override operator fun contains(doorUnid: Int): Boolean {
    guard.withLock {
      return doorStates.containsKey(doorUnid)
    }
  }

  override fun remove(doorUnid: Int) {
    guard.withLock {
      doorStates.remove(doorUnid)
    }
  }
}
