/*
 * Checks objects against their bean validation constraints before they are stored, and logs each
 * failure. One validator, built when the DbMgr is constructed for the JVM's default locale, serves
 * every validateAndLog call. Each getValidator call builds a new validator factory, so a caller
 * that asks for another locale gets a validator of its own.
 */
package z9.db;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.apache.logging.log4j.Logger;
import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;

/** Bean validation of objects before they are stored. */
public class DbMgr {
    /**
     * The default locale is read only once, at construction, so changing it later does not change
     * these messages.
     */
    private final Validator defaultValidator = getValidator(Locale.getDefault());

    /** A validator whose messages are in the given language. */
    public Validator getValidator(Locale locale) {
        // ParameterMessageInterpolator fills in message parameters without expression language.
        // Here locale is both its only supported locale and its default.
        return Validation.byDefaultProvider().configure()
                .messageInterpolator(new ParameterMessageInterpolator(Collections.singleton(locale), locale, false))
                .buildValidatorFactory()
                .getValidator();
    }

    /** Logs each constraint violation of obj and answers how many there are. */
    public int validateAndLog(Logger logger, Object obj) {
        Set<ConstraintViolation<Object>> violations = defaultValidator.validate(obj);
        for (ConstraintViolation<Object> v : violations) {
            // Each line gives the simple class name and the property path. For example, a
            // violation on property name of a Dev logs "Validation: Dev.name: " followed by the
            // message.
            logger.warn("Validation: " + obj.getClass().getSimpleName() + "." + v.getPropertyPath() + ": " + v.getMessage());
        }
        // Zero means obj met every constraint.
        return violations.size();
    }
}
