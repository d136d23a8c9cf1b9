/*
 * Collects the schedules under which a cred's privileges let it through a door.
 * getAccessGrantedScheds walks three sets of bindings: the door's direct cred bindings, those of
 * each DoorAccessPriv the door belongs to, and the holder's. It feeds each matching binding and
 * element schedule pair to add. add reduces each pair to one schedule or none, then either marks
 * the result always or records the schedule once.
 */
package z9.drivers.access;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

import z9.om.cred.Cred;
import z9.om.cred.CredPrivBinding;
import z9.om.cred.priv.DoorAccessPriv;
import z9.om.cred.priv.DoorAccessPrivElement;
import z9.om.credholder.CredHolder;
import z9.om.credholder.CredHolderPrivBinding;
import z9.om.dev.types.Door;
import z9.om.sched.Sched;

/**
 * When a cred may pass a door: always, never, or during any of a set of schedules. Only the
 * privileges are looked at here, not whether the cred is enabled, effective or expired.
 */
public class SchedsOrAlways {

    private static final Logger logger = LogManager.getLogger(SchedsOrAlways.class);

    /**
     * Set by add when a pair reduces to no schedule; once it is set, getAccessGrantedScheds
     * empties both collections before returning.
     */
    private boolean always;

    /**
     * Holds only the unids of saved schedules, so it can be shorter than scheds when an unsaved
     * schedule with no unid is added.
     */
    private final Set<Integer> schedUnids = new LinkedHashSet<>();

    /**
     * Holds each schedule at most once, matched by unid or identity, in the order each was first
     * seen.
     */
    private final List<Sched> scheds = new ArrayList<>();

    /** Whether the cred has a privilege for the door with no schedule. */
    public boolean getAlways() {
        return always;
    }

    /** Whether the cred has no privilege for the door at all. */
    public boolean isNever() {
        return !always && scheds.isEmpty();
    }

    /** Unids of the schedules that give access, when not always. */
    public Set<Integer> getSchedUnids() {
        return Collections.unmodifiableSet(schedUnids);
    }

    /** The schedules behind getSchedUnids. */
    List<Sched> getScheds() {
        return Collections.unmodifiableList(scheds);
    }

    /**
     * Gathers the privileges that give cred access to door: the cred's bindings and its holder's
     * bindings, each naming the door directly or a DoorAccessPriv with an element for the door.
     * A binding's schedule and an element's schedule (null meaning always) both have to allow
     * access; when both are set and differ, the pair cannot be told as one schedule and gives no
     * access (a device would otherwise grant more than either allows). The privileges carry no
     * dates, so now does not change the answer.
     */
    public static SchedsOrAlways getAccessGrantedScheds(Cred cred, Door door, DateTime now) {
        SchedsOrAlways result = new SchedsOrAlways();

        // The cred's own bindings, reached from the door: directly, and through each
        // DoorAccessPriv the door is an element of.
        for (CredPrivBinding pb : door.getCredPrivBindings()) {
            if (sameCred(pb.getCred(), cred)) {
                result.add(pb.getSched(), null);
            }
        }
        for (DoorAccessPrivElement e : door.getDoorAccessPrivElements()) {
            DoorAccessPriv priv = e.getDoorAccessPriv();
            if (priv == null) {
                continue;
            }
            for (CredPrivBinding pb : priv.getCredPrivBindings()) {
                if (sameCred(pb.getCred(), cred)) {
                    result.add(pb.getSched(), e.getSched());
                }
            }
        }

        // The holder's bindings, held by the holder:
        CredHolder credHolder = cred.getCredHolder();
        if (credHolder != null) {
            for (CredHolderPrivBinding pb : credHolder.getPrivBindings()) {
                // A holder binding that names a device is checked before one that names a
                // DoorAccessPriv; when both are set, only the device is compared with the door.
                if (pb.getDevAsDoorAccessPriv() != null) {
                    if (sameUnid(pb.getDevAsDoorAccessPriv().getUnid(), door.getUnid(), pb.getDevAsDoorAccessPriv(), door)) {
                        result.add(pb.getSched(), null);
                    }
                } else if (pb.getDoorAccessPriv() != null) {
                    // The holder's DoorAccessPriv is matched against each element on the door, so
                    // every element of that privilege on this door adds its schedule.
                    for (DoorAccessPrivElement e : door.getDoorAccessPrivElements()) {
                        DoorAccessPriv priv = e.getDoorAccessPriv();
                        if (priv != null && sameUnid(priv.getUnid(), pb.getDoorAccessPriv().getUnid(), priv, pb.getDoorAccessPriv())) {
                            result.add(pb.getSched(), e.getSched());
                        }
                    }
                }
            }
        }

        // Always outranks any schedule, so the collected schedules are dropped; a reader then sees
        // always with empty sets, and isNever is false.
        if (result.always) {
            result.schedUnids.clear();
            result.scheds.clear();
        }
        return result;
    }

    private void add(Sched bindingSched, Sched elementSched) {
        Sched sched;
        // Examples: binding null with element S gives S; binding B with element null gives B; B
        // with an element holding B's unid gives B; both null give always; B with a different
        // element schedule gives nothing.
        if (bindingSched == null) {
            sched = elementSched;
        } else if (elementSched == null || sameUnid(bindingSched.getUnid(), elementSched.getUnid(), bindingSched, elementSched)) {
            sched = bindingSched;
        } else {
            logger.debug("Binding Sched unid={} and element Sched unid={} differ: no access through this pair",
                    bindingSched.getUnid(), elementSched.getUnid());
            return;
        }

        if (sched == null) {
            always = true;
            return;
        }
        // The same schedule can reach the door through several bindings; sameUnid lets a proxy and
        // the entity itself count as one.
        for (Sched s : scheds) {
            if (sameUnid(s.getUnid(), sched.getUnid(), s, sched)) {
                return;
            }
        }
        scheds.add(sched);
        if (sched.getUnid() != null) {
            schedUnids.add(sched.getUnid());
        }
    }

    private static boolean sameCred(Cred a, Cred b) {
        // A binding with no cred never matches; otherwise the creds are compared by unid, or by
        // identity when unsaved.
        return a != null && sameUnid(a.getUnid(), b.getUnid(), a, b);
    }

    /** Saved entities match by unid (one may be a proxy); unsaved ones only by identity. */
    static boolean sameUnid(Integer unidA, Integer unidB, Object a, Object b) {
        // Checking identity first lets two unsaved entities, both with null unids, match when they
        // are the same object; apart from that, a null unidA never matches.
        if (a == b) {
            return true;
        }
        return unidA != null && unidA.equals(unidB);
    }
}
