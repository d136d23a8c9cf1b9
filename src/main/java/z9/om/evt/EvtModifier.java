/*
 * Stored by name in evt_evtModifier, so renaming a constant breaks stored rows.
 */
package z9.om.evt;

/** Qualifier attached to an event. */
public enum EvtModifier {
    INACCURATE_HW_TIME,
    USED_CARD,
    USED_PIN,
    EMERGENCY
}
