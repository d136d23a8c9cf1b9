@file:JvmName("Z9LockPresentCredProcessorKt")

package z9.platform.z9lock

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

/**
 * This is a package-wide logger, named after Z9LockPresentCredProcessor for every file that uses
 * it.
 */
internal val logger: Logger =
    LogManager.getLogger(Z9LockPresentCredProcessor::class.java)
