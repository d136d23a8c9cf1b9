/*
 * Finds, once and lazily, which device platforms have a holder class on the classpath and caches
 * each one's DevPlatformInfo in an unmodifiable map. Every public method goes through the
 * synchronized devPlatformInfos(). The first caller pays for the reflective scan over all
 * DevPlatform values, and later callers read the cache. Lookups by platform answer null for an
 * absent platform, while verifyDevPlatformsContains turns absence into an exception. Template data
 * factories and credential processors are created anew on every call from the classes and
 * factories the infos hold.
 */
package z9.platform;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import z9.daemon.Z9DaemonGlobals;
import z9.db.importexport.demodata.DevCreationTemplateDataFactory;
import z9.om.api.DevCreationTemplateType;
import z9.om.cred.CredTechnology;
import z9.om.dev.DevPlatform;

/**
 * The device platforms present in this program and what each offers.
 * <p>
 * A platform is present when its {@link DevPlatformInfoHolder} is: the class
 * {@code z9.platform.<p>.<P>DevPlatformInfoHolder}, where {@code <p>} is the platform's name in
 * lower case without underscores and {@code <P>} the platform's words, split at underscores, each
 * with a capital initial and the rest in lower case. For Z9_LOCK that is
 * {@code z9.platform.z9lock.Z9LockDevPlatformInfoHolder}. The holders are looked up by reflection
 * and created with their no-arg constructor once, on first use.
 */
public final class DevPlatformMgr {

    private static final Logger logger = LogManager.getLogger(DevPlatformMgr.class);

    /**
     * Null until the first complete scan; written and read only inside the synchronized
     * devPlatformInfos, which makes the lazy set-up single-threaded.
     */
    private static Map<DevPlatform, DevPlatformInfo> devPlatformInfos;

    private DevPlatformMgr() {
    }

    /** The name of the class that holds devPlatform's info, e.g. z9.platform.z9lock.Z9LockDevPlatformInfoHolder. */
    static String devPlatformInfoHolderClassName(DevPlatform devPlatform) {
        String name = devPlatform.name();
        StringBuilder simpleName = new StringBuilder();
        // Empty pieces from leading, trailing or doubled underscores are skipped, so they add
        // nothing to the simple name.
        for (String word : name.split("_")) {
            if (!word.isEmpty()) {
                simpleName.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        // A name AB_CD_EF gives the package z9.platform.abcdef and the class
        // AbCdEfDevPlatformInfoHolder.
        return "z9.platform." + name.replace("_", "").toLowerCase(Locale.ROOT) + "." + simpleName + "DevPlatformInfoHolder";
    }

    private static synchronized Map<DevPlatform, DevPlatformInfo> devPlatformInfos() {
        if (devPlatformInfos == null) {
            Map<DevPlatform, DevPlatformInfo> found = new EnumMap<>(DevPlatform.class);
            for (DevPlatform devPlatform : DevPlatform.values()) {
                String className = devPlatformInfoHolderClassName(devPlatform);
                Class<?> holderClass;
                try {
                    holderClass = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    // A missing class means the platform is simply absent, so it is logged at
                    // debug level and left out of the map.
                    logger.debug("No " + className + ": " + devPlatform + " is not present");
                    continue;
                }
                try {
                    // The holder must have an accessible no-arg constructor and implement
                    // DevPlatformInfoHolder; an exception thrown inside getInstance is not caught
                    // here and ends the scan.
                    DevPlatformInfoHolder holder = (DevPlatformInfoHolder) holderClass.getDeclaredConstructor().newInstance();
                    found.put(devPlatform, holder.getInstance());
                    logger.info("Found " + className + " for " + devPlatform);
                } catch (ReflectiveOperationException | ClassCastException e) {
                    // Thrown before the field is assigned, so the cache stays null and the next
                    // call repeats the whole scan.
                    throw new IllegalStateException("Unable to create " + className + " for " + devPlatform + ": " + e, e);
                }
            }
            devPlatformInfos = Collections.unmodifiableMap(found);
        }
        return devPlatformInfos;
    }

    /** The info of devPlatform, or null when the platform is not present. */
    public static DevPlatformInfo getDevPlatformInfo(DevPlatform devPlatform) {
        return devPlatformInfos().get(devPlatform);
    }

    /** Throws when devPlatform is not present. */
    public static void verifyDevPlatformsContains(DevPlatform devPlatform) {
        if (getDevPlatformInfo(devPlatform) == null) {
            throw new IllegalStateException("DevPlatform not present: " + devPlatform + " (no " + devPlatformInfoHolderClassName(devPlatform) + ")");
        }
    }

    /** The device actions devPlatform's devices can perform, or null when it names none or is not present. */
    public static DevActionCapabilities getDevActionCapabilities(DevPlatform devPlatform) {
        DevPlatformInfo devPlatformInfo = getDevPlatformInfo(devPlatform);
        return devPlatformInfo == null ? null : devPlatformInfo.getDevActionCapabilities();
    }

    /**
     * A new factory for the device creation template type, from the platform that offers it, or
     * null when no present platform does.
     */
    public static DevCreationTemplateDataFactory getTemplateDataFactory(DevCreationTemplateType devCreationTemplateType) {
        // Values come in DevPlatform declaration order, so if two platforms offer the same
        // template type, the one declared first wins.
        for (DevPlatformInfo devPlatformInfo : devPlatformInfos().values()) {
            Class<? extends DevCreationTemplateDataFactory> factoryClass = devPlatformInfo.getTemplateDataFactoryClasses().get(devCreationTemplateType);
            if (factoryClass != null) {
                try {
                    // A new instance on every call; a class without an accessible no-arg
                    // constructor fails here with IllegalStateException, not when the info was
                    // built.
                    return factoryClass.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Unable to create " + factoryClass.getName() + " for " + devCreationTemplateType + ": " + e, e);
                }
            }
        }
        return null;
    }

    /**
     * A new processor for credentials of credTechnology presented at devPlatform's devices, or
     * null when the platform is not present or has none for that technology.
     */
    public static PresentCredProcessor createPresentCredProcessor(DevPlatform devPlatform, CredTechnology credTechnology, Z9DaemonGlobals daemonGlobals) {
        DevPlatformInfo devPlatformInfo = getDevPlatformInfo(devPlatform);
        if (devPlatformInfo == null) {
            return null;
        }
        PresentCredProcessorFactory factory = devPlatformInfo.getPresentCredProcessorFactories().get(credTechnology);
        // The factory is asked for a new processor on each call and is given the daemon globals.
        return factory == null ? null : factory.create(daemonGlobals);
    }
}
