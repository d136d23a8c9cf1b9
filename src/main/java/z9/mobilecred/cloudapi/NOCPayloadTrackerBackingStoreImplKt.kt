@file:JvmName("NOCPayloadTrackerBackingStoreImplKt")

package z9.mobilecred.cloudapi

import org.apache.logging.log4j.Logger

import z9.util.UnobfuscatedLoggerFactory

// Logger for NOCPayloadTrackerBackingStoreImpl
internal val implLogger: Logger = UnobfuscatedLoggerFactory.getLogger(
  NOCPayloadTrackerBackingStoreImpl::class.java,
  "z9.mobilecred.cloudapi",
  "NOCPayloadTrackerBackingStoreImpl"
)
