package z9.obfuscation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class whose names must stay as written, and why. */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE})
public @interface NoObfuscate {
    NoObfuscateReason reason();
}
