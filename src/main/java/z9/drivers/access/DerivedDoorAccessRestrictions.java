/*
 * Holds the result of DoorAccessTransaction.computeDerivedDoorAccessRestrictions: the cred's
 * dates, its door access modifiers and the schedules of its door privileges. Callers create an
 * empty instance and pass it in. The package-private setters let only code in this package fill
 * it, and all other code only reads it.
 */
package z9.drivers.access;

import java.util.Date;

import z9.om.cred.priv.DoorAccessModifiers;

/**
 * The terms under which a cred may pass a door, as DoorAccessTransaction derives them from the
 * cred, its holder and their privileges.
 */
public class DerivedDoorAccessRestrictions {

    /** Which effective and expiry dates the derivation applies. */
    public enum EffectiveExpiresApplication {
        /** The effective and the expiry dates are both checked. */
        ALL
    }

    /**
     * Every field stays null until the computation fills it; that computation sets all four, even
     * when it refuses access.
     */
    private Date effective;

    private Date expires;

    private DoorAccessModifiers doorAccessModifiers;

    private SchedsOrAlways schedsOrAlways;

    /** Null means always effective. */
    public Date getEffective() {
        return effective;
    }

    void setEffective(Date effective) {
        this.effective = effective;
    }

    /** Null means never expires. */
    public Date getExpires() {
        return expires;
    }

    void setExpires(Date expires) {
        this.expires = expires;
    }

    public DoorAccessModifiers getDoorAccessModifiers() {
        return doorAccessModifiers;
    }

    void setDoorAccessModifiers(DoorAccessModifiers doorAccessModifiers) {
        this.doorAccessModifiers = doorAccessModifiers;
    }

    /** The schedules during which the privileges give access to the door. */
    public SchedsOrAlways getSchedsOrAlways() {
        return schedsOrAlways;
    }

    void setSchedsOrAlways(SchedsOrAlways schedsOrAlways) {
        this.schedsOrAlways = schedsOrAlways;
    }
}
