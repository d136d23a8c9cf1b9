// STAND-IN: this class stands in for the maker's licensing, which cannot be had. No licence can
// be installed, so every call refuses: each verify* throws, each check* answers false and
// mergeLicenseContentForAccount answers null. There is no key and no way to pass a check.
package z9.license;

import z9.om.Account;
import z9.om.AccountLicense;
import z9.om.dev.DevPlatform;

/** Licence checks. This stand-in refuses every one of them. */
public final class LicenseFacade {

    private LicenseFacade() {
    }

    /** Throws: no account is licensed for any platform. */
    public static void verifyDevPlatform(DevPlatform devPlatform, Account account) {
        throw new IllegalStateException("Not licensed: " + devPlatform);
    }

    /** Throws: no driver is licensed for any platform. */
    public static void verifyDevPlatformForDriver(DevPlatform devPlatform) {
        throw new IllegalStateException("Not licensed: " + devPlatform);
    }

    /** Answers false: no platform is licensed. */
    public static boolean checkDevPlatform(DevPlatform devPlatform) {
        return false;
    }

    /** Answers false: no account is licensed for any platform. */
    public static boolean checkDevPlatform(DevPlatform devPlatform, Account account) {
        return false;
    }

    /** Answers false: no licence content grants any platform. */
    public static boolean checkDevPlatform(DevPlatform devPlatform, AccountLicense license) {
        return false;
    }

    /** Answers null: there is no licence content for any account. */
    public static AccountLicense mergeLicenseContentForAccount(Account account) {
        return null;
    }
}
