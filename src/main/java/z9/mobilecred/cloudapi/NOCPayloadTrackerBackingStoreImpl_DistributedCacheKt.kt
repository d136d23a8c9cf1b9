@file:JvmName("NOCPayloadTrackerBackingStoreImpl_DistributedCacheKt")

package z9.mobilecred.cloudapi

import org.apache.logging.log4j.Logger

import z9.util.UnobfuscatedLoggerFactory

/**
 * Module-internal logger shared by all NOCPayloadTrackerBackingStoreImpl_DistributedCache
 * instances.
 */
internal val distributedCacheLogger: Logger = UnobfuscatedLoggerFactory.getLogger(
  NOCPayloadTrackerBackingStoreImpl_DistributedCache::class.java,
  "z9.mobilecred.cloudapi",
  "NOCPayloadTrackerBackingStoreImpl_DistributedCache"
)
