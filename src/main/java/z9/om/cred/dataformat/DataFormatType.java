/*
 * Values passed by subclasses to DataFormat's constructor; BinaryFormat uses BINARY.
 */
package z9.om.cred.dataformat;

/** Kind of data format. */
public enum DataFormatType {
    BINARY
}
