package z9.obfuscation

/** Marks a class whose names must stay as written, and why. */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS)
annotation class NoObfuscate(val reason: NoObfuscateReason)
