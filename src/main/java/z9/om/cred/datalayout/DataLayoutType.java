/*
 * Values for DataLayout.layoutType; BasicDataLayout passes BASIC to its constructor.
 */
package z9.om.cred.datalayout;

/** Kind of data layout. */
public enum DataLayoutType {
    BASIC
}
