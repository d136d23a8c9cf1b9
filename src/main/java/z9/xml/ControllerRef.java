/*
 * Turns a Controller into an ObjRef labelled "Controller"; a null one prints as
 * "Controller[null]".
 */
package z9.xml;

import z9.om.dev.types.Controller;

/** A Controller for log lines: unid and name. */
public class ControllerRef extends ObjRef {

    public ControllerRef(Controller controller) {
        super("Controller", controller != null,
                controller == null ? null : controller.getUnid(),
                controller == null ? null : controller.getName());
    }
}
