package z9.om.evt;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;

import z9.om.Partition;

/** A partition, as an event or a state record refers to it. Keeps the unid and name, so it outlives the object. */
@Embeddable
public class EvtPartitionRef implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer unid;

    private String name;

    protected EvtPartitionRef() {
    }

    public EvtPartitionRef(Partition partition) {
        this.unid = partition.getUnid();
        this.name = partition.getName();
    }

    public Integer getUnid() {
        return unid;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EvtPartitionRef other = (EvtPartitionRef) o;
        return Objects.equals(unid, other.unid) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(unid, name);
    }

    @Override
    public String toString() {
        return "Partition[unid=" + unid + ", name=" + name + "]";
    }
}
