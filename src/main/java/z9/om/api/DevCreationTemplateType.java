/*
 * Lists the templates a DevCreationTemplateParams object can be built with.
 */
package z9.om.api;

/** Template for creating devices. */
public enum DevCreationTemplateType {
    DOOR_Z9_LOCK,
    IO_CONTROLLER_Z9_LOCK_PLACEHOLDER
}
