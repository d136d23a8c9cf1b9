/*
 * Captures a node's unid and name at construction, so an event keeps them after the node changes.
 */
package z9.om.evt;

import javax.persistence.Embeddable;

import z9.om.Node;

/** A node, as an event refers to it. */
@Embeddable
public class EvtNodeRef extends EvtObjRef {

    private static final long serialVersionUID = 1L;

    /**
     * No-argument constructor used by JPA when it loads the embedded columns.
     */
    protected EvtNodeRef() {
    }

    public EvtNodeRef(Node node) {
        super(node.getUnid(), node.getName());
    }

    @Override
    protected String typeName() {
        return "Node";
    }
}
