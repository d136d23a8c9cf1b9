package z9.obfuscation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class whose names the release build may rename. */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE})
public @interface Obfuscate {
}
