/*
 * Converts between SQL Time or Date values and their fields, or a Joda DateTime.
 */
package z9.util;

import java.sql.Time;
import java.time.LocalTime;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/** SQL date and time helpers, all in the JVM's default time zone. */
public final class Dates {

    private Dates() {
    }

    /** The time of day hours:minutes:seconds. */
    public static Time buildSqlTime(int hours, int minutes, int seconds) {
        // LocalTime.of throws DateTimeException for out-of-range fields, such as hours 24 or
        // minutes 60.
        return Time.valueOf(LocalTime.of(hours, minutes, seconds));
    }

    /** Hour of day, 0..23. */
    public static int extractHours(Time time) {
        return time.toLocalTime().getHour();
    }

    /** Minute of hour, 0..59. */
    public static int extractMinutes(Time time) {
        return time.toLocalTime().getMinute();
    }

    public static int extractYear(java.sql.Date date) {
        return date.toLocalDate().getYear();
    }

    /** The start of the date's day. */
    public static DateTime sqlDateToDateTime(java.sql.Date date) {
        // Reads the date's fields in the default zone and returns the first instant of that day
        // there.
        return LocalDate.fromDateFields(date).toDateTimeAtStartOfDay();
    }
}
