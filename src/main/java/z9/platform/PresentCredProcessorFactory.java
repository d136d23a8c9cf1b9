/*
 * DevPlatformMgr keeps one per credential technology and calls create for each new processor.
 */
package z9.platform;

import z9.daemon.Z9DaemonGlobals;

/** Creates the processor for credentials of one technology presented at a platform's devices. */
public interface PresentCredProcessorFactory {

    PresentCredProcessor create(Z9DaemonGlobals daemonGlobals);
}
