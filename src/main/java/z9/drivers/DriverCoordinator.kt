/*
 * Hands each driver a DriverManagedStateDistributor. Distributors share one claim map per device
 * platform, and their claims last five minutes.
 */
package z9.drivers

import java.util.concurrent.ConcurrentHashMap

import z9.drivers.apisync.DriverManagedStateDistributor
import z9.drivers.redis.DistributedCache
import z9.om.dev.DevPlatform

/**
 * Coordinates the daemon's drivers. With no distributed cache (null) the daemon runs alone, and
 * device claims are kept in this process.
 */
class DriverCoordinator(val distributedCache: DistributedCache?) {
    /**
     * There is one claim map per platform, created on first request. The maps are concurrent so
     * that several drivers' threads can use them at once.
     */
    private val claimsByPlatform = ConcurrentHashMap<DevPlatform, MutableMap<Int, Long>>()

    fun getDriverManagedStateDistributor(devPlatform: DevPlatform, driverName: String): DriverManagedStateDistributor {
        return DriverManagedStateDistributor(driverName, CLAIM_MILLIS,
            claimsByPlatform.computeIfAbsent(devPlatform) { ConcurrentHashMap() })
    }

    companion object {
        /**
         * 5 × 60 × 1000 = 300000 ms, which is five minutes.
         */
        private const val CLAIM_MILLIS = 5L * 60 * 1000
    }
}
