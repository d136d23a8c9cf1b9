/*
 * Static helpers: a shared date-time pattern, and proxySafeCast. proxySafeCast asks Hibernate for
 * the real entity behind a lazy proxy before the checked cast, so a wrong target type throws
 * ClassCastException.
 */
package z9.meta;

import org.hibernate.Hibernate;

/** Helpers for working with persistent objects. */
public final class ObjectModel {

    /** Joda pattern for ISO 8601 date-times with milliseconds and offset. */
    public static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZ";

    private ObjectModel() {
    }

    /**
     * Casts obj to clazz after unwrapping a Hibernate proxy, whose class is not the entity's own
     * subclass. Null gives null.
     */
    public static <T> T proxySafeCast(Object obj, Class<T> clazz) {
        if (obj == null) {
            return null;
        }
        return clazz.cast(Hibernate.unproxy(obj));
    }
}
