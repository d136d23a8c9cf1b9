@file:JvmName("NOCPayloadTrackerKt")

package z9.mobilecred.cloudapi

import org.apache.logging.log4j.Logger

import z9.util.UnobfuscatedLoggerFactory

/**
 * Module-internal logger registered under the NOCPayloadTracker class and package name.
 */
internal val trackerLogger: Logger = UnobfuscatedLoggerFactory.getLogger(
  NOCPayloadTracker::class.java,
  "z9.mobilecred.cloudapi",
  "NOCPayloadTracker"
)
