/*
 * Reads the access terms of a cred for the door checks in this package: its door access modifiers,
 * which are never null, and its effective and expiry instants, passed through as the cred holds
 * them.
 */
package z9.drivers.access;

import java.util.Date;

import z9.om.cred.Cred;
import z9.om.cred.priv.DoorAccessModifiers;

/** The access terms a cred carries: its door access modifiers and its effective and expiry dates. */
public class AccessTransaction {

    /**
     * Every member is static; the protected constructor stops code outside the package from
     * creating instances but still allows subclasses.
     */
    protected AccessTransaction() {
    }

    /** The cred's door access modifiers; never null (a cred without any gets an empty set, granting none). */
    public static DoorAccessModifiers getDoorAccessModifiers(Cred cred) {
        DoorAccessModifiers modifiers = cred.getDoorAccessModifiers();
        return modifiers != null ? modifiers : new DoorAccessModifiers();
    }

    /** The instant the cred becomes usable; null means it has always been. */
    public static Date getEffective(Cred cred) {
        return cred.getEffective();
    }

    /** The instant the cred stops being usable; null means never. */
    public static Date getExpires(Cred cred) {
        return cred.getExpires();
    }
}
