/*
 * Device roles, stored by name in Dev's devUse column.
 */
package z9.om.dev;

/** Role a device plays. */
public enum DevUse {
    IO_CONTROLLER_SECONDARY
}
