/*
 * Values for BinaryElement.type: FIELD goes with FieldBinaryElement, and the parity values go with
 * ParityBinaryElement.
 */
package z9.om.cred.dataformat.binary;

/** Kind of binary format element. */
public enum BinaryElementType {
    FIELD,
    /** A parity bit making the ones of its range, itself included, even in number. */
    EVEN_PARITY,
    /** A parity bit making the ones of its range, itself included, odd in number. */
    ODD_PARITY
}
