/*
 * Turns a HolType into an ObjRef labelled "HolType"; a null one prints as "HolType[null]".
 */
package z9.xml;

import z9.om.sched.HolType;

/** A HolType for log lines: unid and name. */
public class HolTypeRef extends ObjRef {

    public HolTypeRef(HolType holType) {
        super("HolType", holType != null,
                holType == null ? null : holType.getUnid(),
                holType == null ? null : holType.getName());
    }
}
