/*
 * The reasons that the class-marking annotation can give for keeping a class's names.
 */
package z9.obfuscation;

/** Why a class keeps its names. */
public enum NoObfuscateReason {
    EXTERNAL,
    REFLECTION,
    SERIALIZATION
}
