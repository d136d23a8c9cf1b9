/*
 * Turns a SoftwareUpdate into an ObjRef labelled "SoftwareUpdate"; its file name fills the name
 * slot and prints after "name=".
 */
package z9.xml;

import z9.om.softwareupdate.SoftwareUpdate;

/** A SoftwareUpdate for log lines: unid and file name. */
public class SoftwareUpdateRef extends ObjRef {

    public SoftwareUpdateRef(SoftwareUpdate softwareUpdate) {
        super("SoftwareUpdate", softwareUpdate != null,
                softwareUpdate == null ? null : softwareUpdate.getUnid(),
                softwareUpdate == null ? null : softwareUpdate.getFilename());
    }
}
