/*
 * Turns a DataLayout into an ObjRef labelled "DataLayout"; a null one prints as "DataLayout[null]"
 * rather than throwing.
 */
package z9.xml;

import z9.om.cred.datalayout.DataLayout;

/** A DataLayout for log lines: unid and name. */
public class DataLayoutRef extends ObjRef {

    public DataLayoutRef(DataLayout dataLayout) {
        super("DataLayout", dataLayout != null,
                dataLayout == null ? null : dataLayout.getUnid(),
                dataLayout == null ? null : dataLayout.getName());
    }
}
