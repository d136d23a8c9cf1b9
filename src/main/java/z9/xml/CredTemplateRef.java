/*
 * Turns a CredTemplate into an ObjRef labelled "CredTemplate"; a null one prints as
 * "CredTemplate[null]" rather than throwing.
 */
package z9.xml;

import z9.om.cred.CredTemplate;

/** A CredTemplate for log lines: unid and name. */
public class CredTemplateRef extends ObjRef {

    public CredTemplateRef(CredTemplate credTemplate) {
        super("CredTemplate", credTemplate != null,
                credTemplate == null ? null : credTemplate.getUnid(),
                credTemplate == null ? null : credTemplate.getName());
    }
}
