/*
 * One platform's handling of a credential presented at a device; a new instance is made per
 * request through a PresentCredProcessorFactory.
 */
package z9.platform;

import org.hibernate.Session;

import z9.config.KeystoreConfig;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;
import z9.om.dev.Dev;
import z9.om.dev.actions.PresentCredDevActionParams;
import z9.om.dev.types.Controller;

/** Turns the contents of a credential presented at dev into what the access rules read. */
public interface PresentCredProcessor {

    /**
     * Failures can come back either as a result whose success flag is false with a message, or as
     * any thrown exception, which callers must handle.
     */
    PresentCredProcessorResult onPresentCred(Controller controller,
                                             DbFacade dbFacade,
                                             Session session,
                                             Dev dev,
                                             PresentCredDevActionParams params,
                                             Z9DaemonGlobals daemonGlobals,
                                             KeystoreConfig keystoreConfig,
                                             String logPrefix) throws Exception;
}
