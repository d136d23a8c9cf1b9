/*
 * Turns a Hol into an ObjRef labelled "Hol"; a null one prints as "Hol[null]".
 */
package z9.xml;

import z9.om.sched.Hol;

/** A Hol for log lines: unid and name. */
public class HolRef extends ObjRef {

    public HolRef(Hol hol) {
        super("Hol", hol != null,
                hol == null ? null : hol.getUnid(),
                hol == null ? null : hol.getName());
    }
}
