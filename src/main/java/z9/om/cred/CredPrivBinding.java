/*
 * JPA entity for the credPrivBinding table that links one Cred to a privilege, either a Dev
 * granted directly as a door or a DoorAccessPriv, limited to an optional Sched.
 */
package z9.om.cred;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import z9.om.cred.priv.DoorAccessPriv;
import z9.om.dev.Dev;
import z9.om.sched.Sched;

/** Gives a credential a privilege: a door directly, or a door access privilege, during a schedule. */
@Entity
@Table(name = "credPrivBinding")
public class CredPrivBinding {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;

    /**
     * Many bindings may point at one cred, and each row grants one privilege.
     */
    @ManyToOne
    private Cred cred;

    /**
     * A device granted directly, as an alternative to going through a DoorAccessPriv.
     */
    @ManyToOne
    private Dev devAsDoorAccessPriv;

    /**
     * A shared privilege entity that many bindings may reference.
     */
    @ManyToOne
    private DoorAccessPriv doorAccessPriv;

    /** The schedule the privilege applies during; null means always. */
    @ManyToOne
    private Sched sched;

    public Integer getUnid() {
        return unid;
    }

    public void setUnid(Integer unid) {
        this.unid = unid;
    }

    public Cred getCred() {
        return cred;
    }

    public void setCred(Cred cred) {
        this.cred = cred;
    }

    public Dev getDevAsDoorAccessPriv() {
        return devAsDoorAccessPriv;
    }

    public void setDevAsDoorAccessPriv(Dev devAsDoorAccessPriv) {
        this.devAsDoorAccessPriv = devAsDoorAccessPriv;
    }

    public DoorAccessPriv getDoorAccessPriv() {
        return doorAccessPriv;
    }

    public void setDoorAccessPriv(DoorAccessPriv doorAccessPriv) {
        this.doorAccessPriv = doorAccessPriv;
    }

    public Sched getSched() {
        return sched;
    }

    public void setSched(Sched sched) {
        this.sched = sched;
    }
}
