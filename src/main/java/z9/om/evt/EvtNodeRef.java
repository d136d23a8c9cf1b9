package z9.om.evt;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;

import z9.om.Node;

/** A node, as an event refers to it. Keeps the unid and name, so it outlives the object. */
@Embeddable
public class EvtNodeRef implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer unid;

    private String name;

    protected EvtNodeRef() {
    }

    public EvtNodeRef(Node node) {
        this.unid = node.getUnid();
        this.name = node.getName();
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
        EvtNodeRef other = (EvtNodeRef) o;
        return Objects.equals(unid, other.unid) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(unid, name);
    }

    @Override
    public String toString() {
        return "Node[unid=" + unid + ", name=" + name + "]";
    }
}
