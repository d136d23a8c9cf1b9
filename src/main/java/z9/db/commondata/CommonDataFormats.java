/*
 * Builds the stock data formats in memory, and each call returns a fresh, unsaved object.
 * _32_BIT_RAW is a format exactly 32 bits long with a single element, the cred number.
 */
package z9.db.commondata;

import z9.om.cred.dataformat.DataFormatField;
import z9.om.cred.dataformat.binary.BinaryFormat;
import z9.om.cred.dataformat.binary.FieldBinaryElement;

/** Data formats that every installation knows, built in memory. */
public final class CommonDataFormats {
    private CommonDataFormats() {
    }

    /** 32 bits, all of them the card number. */
    public static BinaryFormat _32_BIT_RAW() {
        BinaryFormat format = new BinaryFormat();
        format.setName("32 Bit Raw");
        format.setMinBits(32);
        format.setMaxBits(32);
        FieldBinaryElement credNum = new FieldBinaryElement();
        credNum.setField(DataFormatField.CRED_NUM);
        // The element's 32 bits equal the format's min and max, so the cred number fills the whole
        // format and no other field fits.
        credNum.setNumBits(32);
        format.getElements().add(credNum);
        return format;
    }
}
