/*
 * Base of the formatters that turn a DecodedRead into a data format's bits and back. forDataFormat
 * picks the subclass from the format's type, and callers then call encode and decode on
 * BitBuffers.
 */
package z9.drivers.access.dataformat;

import z9.drivers.access.dataformat.binary.BinaryFormatter;
import z9.meta.ObjectModel;
import z9.om.cred.dataformat.DataFormat;
import z9.om.cred.dataformat.binary.BinaryFormat;

/** Encodes the fields of a read into a data format's bits, and decodes them back. */
public abstract class DataFormatter {

    /** The formatter for dataFormat's type. */
    public static DataFormatter forDataFormat(DataFormat dataFormat) {
        switch (dataFormat.getDataFormatType()) {
            case BINARY:
                return BinaryFormatter.forDataFormat(ObjectModel.proxySafeCast(dataFormat, BinaryFormat.class));
            default:
                // Other types fail with an unchecked IllegalArgumentException, not a
                // DataFormatterException, so catch blocks written for format errors do not see it.
                throw new IllegalArgumentException("Unsupported DataFormatType: " + dataFormat.getDataFormatType());
        }
    }

    /** Writes read's fields into bb, which must be as long as the format. */
    public abstract void encode(BitBuffer bb, DecodedRead read) throws DataFormatterException;

    /** Reads the fields of the format from bb. */
    public abstract DecodedRead decode(BitBuffer bb) throws DataFormatterException;
}
