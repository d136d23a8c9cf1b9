/*
 * Has one constant, so a masking state is either MASKED or null.
 */
package z9.om.dev.state;

/** Masking of a door alarm. */
public enum MaskingState {
    MASKED
}
