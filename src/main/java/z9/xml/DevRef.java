/*
 * Turns a Dev into an ObjRef labelled "Dev"; a null one prints as "Dev[null]".
 */
package z9.xml;

import z9.om.dev.Dev;

/** A Dev for log lines: unid and name. */
public class DevRef extends ObjRef {

    public DevRef(Dev dev) {
        super("Dev", dev != null,
                dev == null ? null : dev.getUnid(),
                dev == null ? null : dev.getName());
    }
}
