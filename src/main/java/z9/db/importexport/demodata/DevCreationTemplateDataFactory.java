/*
 * For each template type it serves, creates the starting parameters and then the template data
 * that turns parameters into devices. createTemplateData takes parameters like those from
 * createDevCreationTemplateParams, together with the target node id, a language for names and the
 * data layouts.
 */
package z9.db.importexport.demodata;

import java.util.List;

import z9.om.api.DevCreationTemplateParams;
import z9.om.api.DevCreationTemplateType;
import z9.om.cred.datalayout.DataLayout;

/** Makes the parameters and the template data of the device creation template types it serves. */
public interface DevCreationTemplateDataFactory {

    /**
     * Returns the starting parameters for one template type.
     */
    DevCreationTemplateParams createDevCreationTemplateParams(DevCreationTemplateType type);

    /**
     * Template data that creates devices on the node with nodeId, named in language, as
     * devCreationTemplateParams says.
     */
    DevCreationTemplateData createTemplateData(Long nodeId,
                                               String language,
                                               DevCreationTemplateParams devCreationTemplateParams,
                                               List<DataLayout> dataLayouts);
}
