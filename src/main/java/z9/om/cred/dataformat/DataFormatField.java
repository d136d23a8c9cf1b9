/*
 * Values for FieldBinaryElement.field, stored by name in its dataFormatField column.
 */
package z9.om.cred.dataformat;

/** Field a data format element carries. */
public enum DataFormatField {
    CRED_NUM,
    FACILITY_CODE,
    ISSUE_CODE
}
