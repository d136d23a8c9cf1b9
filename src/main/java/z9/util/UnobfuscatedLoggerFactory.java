/*
 * Hands out Log4j loggers named only from the two strings passed in, so "z9.webapp.auth" and
 * "OTPMgr" give the logger "z9.webapp.auth.OTPMgr".
 */
package z9.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loggers named by the class's source package and simple name rather than by its runtime class
 * name, so the logger name stays readable when class names are obfuscated.
 */
public final class UnobfuscatedLoggerFactory {

    private UnobfuscatedLoggerFactory() {
    }

    /** The logger named packageName + "." + simpleName; clazz is not used for the name. */
    public static Logger getLogger(Class<?> clazz, String packageName, String simpleName) {
        return LogManager.getLogger(packageName + "." + simpleName);
    }
}
