/*
 * Renders enum names as display text, using the chosen locale for case changes.
 */
package z9.presentation;

import java.util.Locale;

import z9.om.dev.DevType;

/** Display text for domain values in one language. */
public class StringFormatter {

    private final Locale locale;

    private StringFormatter(Locale locale) {
        this.locale = locale;
    }

    /** The formatter for language (an IETF language tag); null gives the default locale. */
    public static StringFormatter INSTANCE(String language) {
        // A new formatter on every call; nothing is cached.
        return new StringFormatter(language == null ? Locale.getDefault() : Locale.forLanguageTag(language));
    }

    /** The type's name as words with capital initials, for example "Door" for DOOR. */
    public String devTypeToStr(DevType devType) {
        StringBuilder sb = new StringBuilder();
        for (String word : devType.name().split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(word.substring(0, 1).toUpperCase(locale)).append(word.substring(1).toLowerCase(locale));
        }
        return sb.toString();
    }
}
