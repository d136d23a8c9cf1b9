/*
 * Resolves a time zone id through Joda-Time and returns the id of the zone it resolves to, so
 * every alias of one zone gives the same name.
 */
package z9.drivers.spcore;

import org.joda.time.DateTimeZone;

/** Helpers shared by the controller drivers. */
public final class SpCoreDriverHelper {

    private SpCoreDriverHelper() {
    }

    /**
     * The id controllers prefer for the time zone timeZoneId: its canonical id, e.g.
     * "America/New_York" for "US/Eastern". An unknown id throws IllegalArgumentException; null
     * gives null.
     */
    public static String mapTimeZoneIdToControllerPreferred(String timeZoneId) {
        if (timeZoneId == null) {
            return null;
        }
        return DateTimeZone.forID(timeZoneId).getID();
    }
}
