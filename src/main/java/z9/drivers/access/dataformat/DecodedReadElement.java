/*
 * Pairs a data format field with its value; both are fixed once built, and BinaryFormatter.encode
 * treats a null value as missing.
 */
package z9.drivers.access.dataformat;

import java.math.BigInteger;

import z9.om.cred.dataformat.DataFormatField;

/** One field of a read and its value. */
public class DecodedReadElement {

    private final DataFormatField field;

    private final BigInteger value;

    public DecodedReadElement(DataFormatField field, BigInteger value) {
        this.field = field;
        this.value = value;
    }

    public DataFormatField getField() {
        return field;
    }

    public BigInteger getValue() {
        return value;
    }

    @Override
    public String toString() {
        return field + "=" + value;
    }
}
