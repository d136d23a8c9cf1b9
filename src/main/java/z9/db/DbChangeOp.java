/*
 * Which post-commit event produced a DbChange.
 */
package z9.db;

/** What a committed change did to a row. */
public enum DbChangeOp {
    INSERT,
    UPDATE,
    DELETE
}
