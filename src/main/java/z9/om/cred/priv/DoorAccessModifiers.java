/*
 * Embeddable group of seven door-access flags, each a nullable Boolean, with plain getters and
 * setters and no logic. Null counts as not granted, so a reader must treat null and FALSE alike.
 * Because the values are boxed, using one directly in an if unboxes it and throws
 * NullPointerException when it is null.
 */
package z9.om.cred.priv;

import javax.persistence.Embeddable;

/** Extra rights and exemptions that go with door access. Null means not granted. */
@Embeddable
public class DoorAccessModifiers {

    /**
     * No field has an initial value, so a new instance grants nothing until a setter is called.
     */
    private Boolean extDoorTime;

    private Boolean administrator;

    private Boolean privacyExempt;

    private Boolean staticStateLockedExempt;

    private Boolean emergencyStaticStateLockedExempt;

    private Boolean emergency;

    private Boolean firstCredUnlock;

    /**
     * Returns the stored value unchanged, null included; Boolean.TRUE.equals on the result tests
     * the flag without unboxing it.
     */
    public Boolean getExtDoorTime() {
        return extDoorTime;
    }

    public void setExtDoorTime(Boolean extDoorTime) {
        this.extDoorTime = extDoorTime;
    }

    public Boolean getAdministrator() {
        return administrator;
    }

    public void setAdministrator(Boolean administrator) {
        this.administrator = administrator;
    }

    public Boolean getPrivacyExempt() {
        return privacyExempt;
    }

    public void setPrivacyExempt(Boolean privacyExempt) {
        this.privacyExempt = privacyExempt;
    }

    public Boolean getStaticStateLockedExempt() {
        return staticStateLockedExempt;
    }

    public void setStaticStateLockedExempt(Boolean staticStateLockedExempt) {
        this.staticStateLockedExempt = staticStateLockedExempt;
    }

    public Boolean getEmergencyStaticStateLockedExempt() {
        return emergencyStaticStateLockedExempt;
    }

    public void setEmergencyStaticStateLockedExempt(Boolean emergencyStaticStateLockedExempt) {
        this.emergencyStaticStateLockedExempt = emergencyStaticStateLockedExempt;
    }

    public Boolean getEmergency() {
        return emergency;
    }

    public void setEmergency(Boolean emergency) {
        this.emergency = emergency;
    }

    public Boolean getFirstCredUnlock() {
        return firstCredUnlock;
    }

    public void setFirstCredUnlock(Boolean firstCredUnlock) {
        this.firstCredUnlock = firstCredUnlock;
    }
}
