/*
 * Turns a BinaryFormat into an ObjRef labelled "BinaryFormat"; a null one prints as
 * "BinaryFormat[null]" rather than throwing.
 */
package z9.xml;

import z9.om.cred.dataformat.binary.BinaryFormat;

/** A BinaryFormat for log lines: unid and name. */
public class BinaryFormatRef extends ObjRef {

    public BinaryFormatRef(BinaryFormat binaryFormat) {
        super("BinaryFormat", binaryFormat != null,
                binaryFormat == null ? null : binaryFormat.getUnid(),
                binaryFormat == null ? null : binaryFormat.getName());
    }
}
