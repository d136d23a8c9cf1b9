/*
 * Hands out a new Z9LockPresentCredProcessor on every create call and ignores daemonGlobals.
 */
package z9.platform.z9lock

import z9.daemon.Z9DaemonGlobals
import z9.platform.PresentCredProcessor
import z9.platform.PresentCredProcessorFactory

class Z9LockPresentCredProcessorFactory() : PresentCredProcessorFactory {
    override fun create(daemonGlobals: Z9DaemonGlobals?): PresentCredProcessor {
        return Z9LockPresentCredProcessor()
    }
}
