/*
 * Keeps DoorState records in a distributed cache under "mobilecred:doorState:" plus the door unid,
 * so unid 42 maps to "mobilecred:doorState:42". Every operation goes to the cache. put and update
 * both write the whole record to that key, and both need a non-null doorUnid. An entry that cannot
 * be read back as a DoorState is deleted and treated as a miss, so getOrCreate then builds a fresh
 * one.
 */
package z9.mobilecred.cloudapi

import java.io.InvalidClassException

import org.apache.logging.log4j.LogManager

import z9.drivers.redis.DistributedCache
import z9.om.dev.types.Door

private val doorStatesLogger = LogManager.getLogger(DoorStatesBackingStoreImpl_DistributedCache::class.java)

/**
 * The DistributedCache-specific door states backing store.
 * This provides a precise way for the door states to be stored,
 * and it explicitly understands that the door states need to be
 * serialized or deserialized.
 */
class DoorStatesBackingStoreImpl_DistributedCache(
  private val distributedCache: DistributedCache
) : DoorStatesBackingStore {

  // Namespace for the keys in the distributed cache.
  private val keyPrefix = "mobilecred:"

  private fun key(doorUnid: Int): String {
    return keyPrefix + "doorState:" + doorUnid
  }

  // The look-up and the store are two separate cache calls, so two callers at once may each build
  // a DoorState, and the later put stands.
  override fun getOrCreate(door: Door): DoorState {
    val result = get(door.unid)
    if(result != null) return result
    val doorState = DoorState(door)
    put(doorState)
    return doorState
  }

  override operator fun get(doorUnid: Int): DoorState? {
    val key = key(doorUnid)
    try {
      val result = distributedCache[key] as DoorState?
      if(doorStatesLogger.isDebugEnabled) {
        if(result == null) {
          doorStatesLogger.debug("get: " + key + ": miss")
        } else {
          doorStatesLogger.debug("get: " + key + ": hit")
        }
      }
      return result
    } catch (e: InvalidClassException) {
      doorStatesLogger.error("get: " + key + ": " + e)
      doorStatesLogger.warn("Removing invalid class from cache: " + key)
      distributedCache.remove(key)
      return null
    } catch (e: ClassCastException) {
      doorStatesLogger.error("get: " + key + ": " + e)
      doorStatesLogger.warn("Removing invalid class from cache: " + key)
      distributedCache.remove(key)
      return null
    }
  }

  override fun put(doorState: DoorState) {
    val doorUnid = doorState.doorUnid!!
    val key = key(doorUnid)

    distributedCache[key] = doorState
    doorStatesLogger.info("put: " + key)
  }

  override fun update(doorState: DoorState) {
    val doorUnid = doorState.doorUnid!!
    val key = key(doorUnid)
    distributedCache[key] = doorState
    doorStatesLogger.info("update: " + key)
  }

  override operator fun contains(doorUnid: Int): Boolean {
    // This goes through get, so a bad entry found here is also removed and reported as absent.
    return get(doorUnid) != null
  }

  override fun remove(doorUnid: Int) {
    val key = key(doorUnid)
    distributedCache.remove(key)
  }
}
