/*
 * Persistent link that puts one device into a door access privilege, with an optional schedule.
 * Both doorAccessPriv and dev are owning sides, and dev is what Door.getDoorAccessPrivElements
 * reads through its mappedBy. Moving an element to another door therefore means changing dev here.
 */
package z9.om.cred.priv;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import z9.om.dev.Dev;
import z9.om.sched.Sched;

/** One door of a door access privilege, with the schedule it is accessible during. */
@Entity
@Table(name = "doorAccessPrivElement")
public class DoorAccessPrivElement {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;

    @ManyToOne
    private DoorAccessPriv doorAccessPriv;

    /**
     * Typed as the base Dev; the field name dev is what Door's mappedBy refers to, so renaming it
     * breaks that mapping.
     */
    @ManyToOne
    private Dev dev;

    /** Null means always. */
    @ManyToOne
    private Sched sched;

    public Integer getUnid() {
        return unid;
    }

    public void setUnid(Integer unid) {
        this.unid = unid;
    }

    public DoorAccessPriv getDoorAccessPriv() {
        return doorAccessPriv;
    }

    public void setDoorAccessPriv(DoorAccessPriv doorAccessPriv) {
        this.doorAccessPriv = doorAccessPriv;
    }

    public Dev getDev() {
        return dev;
    }

    public void setDev(Dev dev) {
        this.dev = dev;
    }

    public Sched getSched() {
        return sched;
    }

    public void setSched(Sched sched) {
        this.sched = sched;
    }
}
