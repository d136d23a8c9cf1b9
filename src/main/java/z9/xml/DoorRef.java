/*
 * Turns a Door into an ObjRef labelled "Door"; a null one prints as "Door[null]".
 */
package z9.xml;

import z9.om.dev.types.Door;

/** A Door for log lines: unid and name. */
public class DoorRef extends ObjRef {

    public DoorRef(Door door) {
        super("Door", door != null,
                door == null ? null : door.getUnid(),
                door == null ? null : door.getName());
    }
}
