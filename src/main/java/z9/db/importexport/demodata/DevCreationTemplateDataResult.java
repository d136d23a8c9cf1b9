/*
 * Holds a template's generated devices in insertion order, read-only to callers.
 */
package z9.db.importexport.demodata;

import java.util.Collections;
import java.util.List;

import z9.om.dev.Dev;

/** The devices a device creation template generated, in the order they are to be inserted. */
public class DevCreationTemplateDataResult {

    private final List<Dev> toInsert;

    public DevCreationTemplateDataResult(List<Dev> toInsert) {
        // This is an unmodifiable view, not a copy. Callers cannot add or remove devices, but
        // later changes to the passed list show through.
        this.toInsert = Collections.unmodifiableList(toInsert);
    }

    public List<Dev> getToInsert() {
        return toInsert;
    }
}
