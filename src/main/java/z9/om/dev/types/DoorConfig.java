/*
 * Embeddable door settings stored as columns of the shared dev table, all nullable: boxed times in
 * milliseconds, boxed flags, masking defaults, and references to a default door mode and an
 * encryption key. The class has no logic, so what null means for each field is left to its
 * readers. Door.getDoorConfig, through which a door exposes these settings, never returns null.
 */
package z9.om.dev.types;

import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;

import z9.om.cred.encryptionkeys.EncryptionKeyRef;
import z9.om.dev.state.MaskingState;

/** Door settings. Times are in milliseconds. */
@Embeddable
public class DoorConfig {

    /**
     * Milliseconds, so 5000 means five seconds; null means no value has been set.
     */
    private Integer strikeTime;

    /**
     * Separate from strikeTime; nothing here relates or orders the two values.
     */
    private Integer extendedStrikeTime;

    /**
     * Same unit as strikeTime, so 30000 is thirty seconds.
     */
    private Integer heldTime;

    private Integer extendedHeldTime;

    /**
     * MaskingState has only MASKED, so this and the held default are either MASKED or null.
     */
    @Enumerated(EnumType.STRING)
    private MaskingState defaultDoorForcedMaskingState;

    @Enumerated(EnumType.STRING)
    private MaskingState defaultDoorHeldMaskingState;

    /**
     * A reference to a DoorMode row stored as a foreign key column, not an enum value.
     */
    @ManyToOne
    private DoorMode defaultDoorMode;

    /**
     * Boxed, like the other flags below, so each can be null as well as true or false, and
     * unboxing an unset one throws.
     */
    private Boolean devActionsDisabled;

    private Boolean ignoreParentEmergencyStaticStateLocked;

    private Boolean ignoreParentEmergencyStaticStateUnlocked;

    private Boolean suppressRexEvt;

    /** The key shared with the lock; null while the door is unpaired. */
    @ManyToOne
    private EncryptionKeyRef encryptionKeyRef;

    /**
     * Returns the boxed value as stored, null included.
     */
    public Integer getStrikeTime() {
        return strikeTime;
    }

    public void setStrikeTime(Integer strikeTime) {
        this.strikeTime = strikeTime;
    }

    public Integer getExtendedStrikeTime() {
        return extendedStrikeTime;
    }

    public void setExtendedStrikeTime(Integer extendedStrikeTime) {
        this.extendedStrikeTime = extendedStrikeTime;
    }

    public Integer getHeldTime() {
        return heldTime;
    }

    public void setHeldTime(Integer heldTime) {
        this.heldTime = heldTime;
    }

    /**
     * Also in milliseconds and independent of heldTime.
     */
    public Integer getExtendedHeldTime() {
        return extendedHeldTime;
    }

    public void setExtendedHeldTime(Integer extendedHeldTime) {
        this.extendedHeldTime = extendedHeldTime;
    }

    public MaskingState getDefaultDoorForcedMaskingState() {
        return defaultDoorForcedMaskingState;
    }

    public void setDefaultDoorForcedMaskingState(MaskingState defaultDoorForcedMaskingState) {
        this.defaultDoorForcedMaskingState = defaultDoorForcedMaskingState;
    }

    public MaskingState getDefaultDoorHeldMaskingState() {
        return defaultDoorHeldMaskingState;
    }

    public void setDefaultDoorHeldMaskingState(MaskingState defaultDoorHeldMaskingState) {
        this.defaultDoorHeldMaskingState = defaultDoorHeldMaskingState;
    }

    public DoorMode getDefaultDoorMode() {
        return defaultDoorMode;
    }

    public void setDefaultDoorMode(DoorMode defaultDoorMode) {
        this.defaultDoorMode = defaultDoorMode;
    }

    public Boolean getDevActionsDisabled() {
        return devActionsDisabled;
    }

    public void setDevActionsDisabled(Boolean devActionsDisabled) {
        this.devActionsDisabled = devActionsDisabled;
    }

    public Boolean getIgnoreParentEmergencyStaticStateLocked() {
        return ignoreParentEmergencyStaticStateLocked;
    }

    public void setIgnoreParentEmergencyStaticStateLocked(Boolean ignoreParentEmergencyStaticStateLocked) {
        this.ignoreParentEmergencyStaticStateLocked = ignoreParentEmergencyStaticStateLocked;
    }

    public Boolean getIgnoreParentEmergencyStaticStateUnlocked() {
        return ignoreParentEmergencyStaticStateUnlocked;
    }

    public void setIgnoreParentEmergencyStaticStateUnlocked(Boolean ignoreParentEmergencyStaticStateUnlocked) {
        this.ignoreParentEmergencyStaticStateUnlocked = ignoreParentEmergencyStaticStateUnlocked;
    }

    public Boolean getSuppressRexEvt() {
        return suppressRexEvt;
    }

    public void setSuppressRexEvt(Boolean suppressRexEvt) {
        this.suppressRexEvt = suppressRexEvt;
    }

    public EncryptionKeyRef getEncryptionKeyRef() {
        return encryptionKeyRef;
    }

    public void setEncryptionKeyRef(EncryptionKeyRef encryptionKeyRef) {
        this.encryptionKeyRef = encryptionKeyRef;
    }
}
