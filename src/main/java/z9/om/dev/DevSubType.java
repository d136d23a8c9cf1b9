/*
 * Finer device kinds, stored by name in Dev's devSubType column.
 */
package z9.om.dev;

/** Finer kind of device within its type. */
public enum DevSubType {
    IO_CONTROLLER_INTEGRATION
}
