/*
 * Captures a partition's unid and name at construction, so an event or state record keeps them
 * after the partition changes.
 */
package z9.om.evt;

import javax.persistence.Embeddable;

import z9.om.Partition;

/** A partition, as an event or a state record refers to it. */
@Embeddable
public class EvtPartitionRef extends EvtObjRef {

    private static final long serialVersionUID = 1L;

    /**
     * No-argument constructor used by JPA when it loads the embedded columns.
     */
    protected EvtPartitionRef() {
    }

    public EvtPartitionRef(Partition partition) {
        super(partition.getUnid(), partition.getName());
    }

    @Override
    protected String typeName() {
        return "Partition";
    }
}
