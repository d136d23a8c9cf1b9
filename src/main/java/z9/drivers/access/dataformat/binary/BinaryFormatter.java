/*
 * Turns the field values of a read into the bits of a BinaryFormat and back. Both directions first
 * check the buffer against the format's total and allowed lengths. They then walk the elements
 * with a running offset, each element taking numBits bits. encode writes the fields and only then
 * computes the parity bits over them; decode checks all parity bits before reading any field.
 * Elements of types other than field or parity only take up their bits.
 */
package z9.drivers.access.dataformat.binary;

import java.math.BigInteger;
import java.util.List;

import z9.drivers.access.dataformat.BitBuffer;
import z9.drivers.access.dataformat.DataFormatter;
import z9.drivers.access.dataformat.DataFormatterException;
import z9.drivers.access.dataformat.DecodedRead;
import z9.drivers.access.dataformat.DecodedReadElement;
import z9.meta.ObjectModel;
import z9.om.cred.dataformat.binary.BinaryElement;
import z9.om.cred.dataformat.binary.BinaryElementType;
import z9.om.cred.dataformat.binary.BinaryFormat;
import z9.om.cred.dataformat.binary.FieldBinaryElement;
import z9.om.cred.dataformat.binary.ParityBinaryElement;

/**
 * Formatter of a BinaryFormat: its elements lie one after the other from bit 0, each numBits
 * long. A field element holds its field's value, most significant bit first (or its static value
 * when it has one); a parity element holds the even or odd parity of its range.
 */
public class BinaryFormatter extends DataFormatter {

    private final BinaryFormat binaryFormat;

    private BinaryFormatter(BinaryFormat binaryFormat) {
        this.binaryFormat = binaryFormat;
    }

    public static BinaryFormatter forDataFormat(BinaryFormat binaryFormat) {
        return new BinaryFormatter(binaryFormat);
    }

    /**
     * Writes each field from read (the first element of its field) or from its static value, then
     * the parity bits. A field with no value, a value that does not fit, or a buffer whose length
     * is not the format's, throws.
     */
    @Override
    public void encode(BitBuffer bb, DecodedRead read) throws DataFormatterException {
        List<BinaryElement> elements = binaryFormat.getElements();
        // checkLength also validates every element's numBits, so a bad format or a buffer of the
        // wrong length fails before any bit is written.
        checkLength(bb);

        int offset = 0;
        for (BinaryElement e : elements) {
            int numBits = numBits(e);
            if (e.getType() == BinaryElementType.FIELD) {
                FieldBinaryElement fbe = ObjectModel.proxySafeCast(e, FieldBinaryElement.class);
                // A static value wins over the read, and only the first element of the field is
                // used.
                BigInteger value = fbe.getStaticValue();
                if (value == null) {
                    List<DecodedReadElement> matching = read.getElementsMatchingField(fbe.getField());
                    if (matching.isEmpty() || matching.get(0).getValue() == null) {
                        throw new DataFormatterException("No value for field " + fbe.getField());
                    }
                    value = matching.get(0).getValue();
                }
                // Checked here so that an oversized or negative value raises a
                // DataFormatterException rather than the IllegalArgumentException from setBits; an
                // 8-bit field takes 0 to 255.
                if (value.signum() < 0 || value.bitLength() > numBits) {
                    throw new DataFormatterException("Value of " + fbe.getField() + " does not fit in " + numBits + " bits: " + value);
                }
                bb.setBits(offset, numBits, value);
            }
            // Parity elements and elements of other types still advance the offset by their width.
            offset += numBits;
        }

        // Parity last, over the fields just written:
        offset = 0;
        // Parity bits are set in format order, so a range that spans another parity bit counts
        // that bit as it stands when this one is computed. It is already set if it comes earlier,
        // and otherwise holds whatever the buffer held.
        for (BinaryElement e : elements) {
            if (isParity(e)) {
                bb.setBit(offset, parityBit(bb, ObjectModel.proxySafeCast(e, ParityBinaryElement.class), offset));
            }
            offset += numBits(e);
        }
    }

    /**
     * Checks the length and every parity bit, then reads each field element into the result, in
     * format order. A field with a static value must hold it.
     */
    @Override
    public DecodedRead decode(BitBuffer bb) throws DataFormatterException {
        List<BinaryElement> elements = binaryFormat.getElements();
        checkLength(bb);

        int offset = 0;
        // All parity is checked before any field is read, so a read with a parity error yields no
        // partial result.
        for (BinaryElement e : elements) {
            if (isParity(e)) {
                boolean expected = parityBit(bb, ObjectModel.proxySafeCast(e, ParityBinaryElement.class), offset);
                if (bb.getBit(offset) != expected) {
                    throw new DataFormatterException("Parity error at bit " + offset + ": " + bb.toBinaryString());
                }
            }
            offset += numBits(e);
        }

        // Starts empty; elements are appended in format order.
        DecodedRead result = new DecodedRead(new DecodedReadElement[0]);
        offset = 0;
        for (BinaryElement e : elements) {
            int numBits = numBits(e);
            if (e.getType() == BinaryElementType.FIELD) {
                FieldBinaryElement fbe = ObjectModel.proxySafeCast(e, FieldBinaryElement.class);
                BigInteger value = bb.getBits(offset, numBits);
                // A field's static value must match the value read, or the whole read is refused.
                if (fbe.getStaticValue() != null && !fbe.getStaticValue().equals(value)) {
                    throw new DataFormatterException(fbe.getField() + " is " + value + ", format requires " + fbe.getStaticValue());
                }
                result.getElements().add(new DecodedReadElement(fbe.getField(), value));
            }
            offset += numBits;
        }
        return result;
    }

    private void checkLength(BitBuffer bb) throws DataFormatterException {
        int total = 0;
        for (BinaryElement e : binaryFormat.getElements()) {
            total += numBits(e);
        }
        int numBits = bb.getNumBits();
        if (numBits != total) {
            throw new DataFormatterException(numBits + " bits, format elements take " + total);
        }
        // A maxBits of 0 or below sets no upper bound. Example: elements totalling 26 bits,
        // minBits 26, maxBits 0 and a 26-bit buffer all pass.
        if (numBits < binaryFormat.getMinBits() || (binaryFormat.getMaxBits() > 0 && numBits > binaryFormat.getMaxBits())) {
            throw new DataFormatterException(numBits + " bits, format allows " + binaryFormat.getMinBits() + ".." + binaryFormat.getMaxBits());
        }
    }

    private static int numBits(BinaryElement e) throws DataFormatterException {
        Integer numBits = e.getNumBits();
        // Zero-width elements are allowed; a parity element must be exactly one bit.
        if (numBits == null || numBits < 0) {
            throw new DataFormatterException("Element without numBits: " + e.getType());
        }
        if (isParity(e) && numBits != 1) {
            throw new DataFormatterException("Parity element of " + numBits + " bits");
        }
        return numBits;
    }

    private static boolean isParity(BinaryElement e) {
        return e.getType() == BinaryElementType.EVEN_PARITY || e.getType() == BinaryElementType.ODD_PARITY;
    }

    /** The bit that gives pe's range, not counting the parity bit at parityIndex, its parity. */
    private static boolean parityBit(BitBuffer bb, ParityBinaryElement pe, int parityIndex) throws DataFormatterException {
        Integer start = pe.getRangeStart();
        Integer length = pe.getRangeNumBits();
        // The range must lie inside the buffer; it need not contain the parity bit.
        if (start == null || length == null || start < 0 || length < 0 || start + length > bb.getNumBits()) {
            throw new DataFormatterException("Parity range " + start + "+" + length + " outside " + bb.getNumBits() + " bits");
        }
        int ones = 0;
        for (int i = start; i < start + length; i++) {
            // Skipping the parity bit itself gives the same answer in encode, before the bit is
            // set, and in decode, after it is set.
            if (i != parityIndex && bb.getBit(i)) {
                ones++;
            }
        }
        // Example: a 3-bit field holding 5 (101) with a parity over bits 0 to 2. The range has two
        // ones, so even parity gives 0 and odd parity gives 1, and the buffer reads 1010 or 1011.
        boolean oddOnes = (ones % 2) == 1;
        // Even parity sets the bit when the range has an odd count; odd parity when it has an even one.
        return pe.getType() == BinaryElementType.EVEN_PARITY ? oddOnes : !oddOnes;
    }
}
