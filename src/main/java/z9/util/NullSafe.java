/*
 * Helpers that accept null: equals defers to Objects.equals, and isNullOrBlank treats null, "" and
 * strings such as " \t" alike as blank.
 */
package z9.util;

import java.util.Objects;

/** Comparisons and tests that accept null. */
public final class NullSafe {

    private NullSafe() {
    }

    /** True when both are null or a.equals(b). */
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** True when s is null, empty or only white space. */
    public static boolean isNullOrBlank(String s) {
        return s == null || s.isBlank();
    }
}
