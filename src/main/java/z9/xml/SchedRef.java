/*
 * Turns a Sched into an ObjRef labelled "Sched"; a null one prints as "Sched[null]".
 */
package z9.xml;

import z9.om.sched.Sched;

/** A Sched for log lines: unid and name. */
public class SchedRef extends ObjRef {

    public SchedRef(Sched sched) {
        super("Sched", sched != null,
                sched == null ? null : sched.getUnid(),
                sched == null ? null : sched.getName());
    }
}
