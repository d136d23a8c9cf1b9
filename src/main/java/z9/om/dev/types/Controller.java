/*
 * Controller device entity, stored in the dev table under discriminator CONTROLLER with devType
 * IO_CONTROLLER. It adds embedded controller settings whose getter never returns null.
 */
package z9.om.dev.types;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;

import z9.om.dev.Dev;
import z9.om.dev.DevType;

/** A controller: the physical parent of doors. */
@Entity
@DiscriminatorValue("CONTROLLER")
public class Controller extends Dev {

    @Embedded
    private ControllerConfig controllerConfig = new ControllerConfig();

    /**
     * A public no-argument constructor serves both JPA and callers and fixes devType.
     */
    public Controller() {
        super(DevType.IO_CONTROLLER);
    }

    /** Never null; a config whose columns are all null is loaded as null and recreated here. */
    public ControllerConfig getControllerConfig() {
        if (controllerConfig == null) {
            controllerConfig = new ControllerConfig();
        }
        return controllerConfig;
    }
}
