/*
 * Base for the daemon's drivers. run hands the driver the daemon's globals and thread group, and
 * stop ends it. join, getThreads and healthCheck let the daemon wait on and check the driver's
 * threads, with defaults for a driver that has none. onDbChanges, managedByThisDriver and
 * doorForget_singleDev do nothing, or claim no device, until a driver overrides them. The
 * companion's helpers build log prefixes and turn any throwable into something a caller can throw.
 */
package z9.drivers

import z9.daemon.Z9DaemonGlobals
import z9.db.DbChange
import z9.db.DbFacade
import z9.db.SessionHolder
import z9.om.Account
import z9.om.dev.Dev
import z9.om.dev.types.Door
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtDevRef
import z9.util.Logging
import z9.xml.DevRef

/**
 * A driver the daemon runs: run starts it on the daemon's globals, stop ends it. The daemon passes
 * committed database changes to onDbChanges and asks each driver which devices it manages.
 */
abstract class DriverBase {

    /**
     * Set by run before the driver does any work.
     */
    protected lateinit var daemonGlobals: Z9DaemonGlobals
    /**
     * As with daemonGlobals, reading this before it is set throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var dbFacade: DbFacade

    abstract fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup)

    abstract fun stop()

    /**
     * Waits at most millis for the driver's threads to end; 0 waits without limit.
     */
    open fun join(millis: Int) {
    }

    /**
     * The driver's threads, or null when it has none.
     */
    open fun getThreads(): List<Thread>? {
        // The base answers null, not an empty list, for a driver without threads.
        return null
    }

    /**
     * Throws when the driver is not healthy. The base has nothing to check.
     */
    open fun healthCheck() {
    }

    /**
     * Throws when the executor has no thread, or one of its threads has ended.
     */
    protected fun healthCheck(executor: RoundRobinScheduledExecutorService) {
        // These are the executor's threads as last recorded, one per executor that has created
        // one.
        val threads = executor.allThreads
        // This is empty only when no executor thread was ever created, for example an executor
        // built with zero threads.
        if (threads.isEmpty()) {
            throw Exception("healthCheck: executor has no threads")
        }
        for (thread in threads) {
            // A thread that has ended, whether by shutdown or by dying, fails the check with its
            // name in the message.
            if (!thread.isAlive) {
                throw Exception("healthCheck: thread not alive: " + thread.name)
            }
        }
    }

    /**
     * Called with the changes of each committed transaction.
     */
    open fun onDbChanges(changes: List<DbChange>) {
    }

    open fun managedByThisDriver(dev: Dev, sessionHolder: SessionHolder): Boolean {
        // By default a driver claims no device.
        return false
    }

    /**
     * Makes the driver forget the door's pairing with its device.
     */
    open fun doorForget_singleDev(sessionHolder: SessionHolder, door: Door) {
    }

    companion object {

        /**
         * For `throw rethrow(t)`: an unchecked t is thrown as it is, a checked one comes back
         * wrapped in a RuntimeException.
         */
        fun rethrow(t: Throwable): RuntimeException {
            // Unchecked throwables are thrown right here, so the function only ever returns a
            // wrapper, and writing throw rethrow(t) keeps the call site ending in a throw. For
            // example, an IOException comes back as a RuntimeException whose cause is that
            // IOException.
            if (t is RuntimeException) throw t
            if (t is Error) throw t
            return RuntimeException(t)
        }

        /**
         * "[Account[unid=.., name=..]] ", or "" with no account.
         */
        fun logPrefix(account: Account?): String {
            // This delegates to Logging, so driver log lines and other log lines share one account
            // format.
            return Logging.logPrefix(account)
        }

        /**
         * The prefix of the device's account followed by "[Dev[unid=.., name=..]] ", or "" with no
         * device.
         */
        fun logPrefix(dev: Dev?): String {
            if (dev == null) return ""
            // The account part comes first, then the device ref in brackets. For a device without
            // an account, the account part is whatever logPrefix(null) gives.
            return logPrefix(dev.account) + "[" + DevRef(dev) + "] "
        }

        /**
         * The same prefix as logPrefix(dev), from the refs kept when the device was loaded.
         */
        fun logPrefix(devRef: EvtDevRef, accountRef: EvtAccountRef?): String {
            // This is built from refs rather than live objects, so it works without the device
            // loaded. A null accountRef leaves only the device part.
            return (if (accountRef == null) "" else "[$accountRef] ") + "[" + devRef + "] "
        }
    }
}
