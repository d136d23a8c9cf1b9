package z9.om.evt;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;

import z9.om.credholder.CredHolder;

/** A cred holder, as an event refers to it. Keeps the unid and name, so it outlives the object. */
@Embeddable
public class EvtCredHolderRef implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer unid;

    private String name;

    protected EvtCredHolderRef() {
    }

    public EvtCredHolderRef(CredHolder credHolder) {
        this.unid = credHolder.getUnid();
        this.name = credHolder.getName();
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
        EvtCredHolderRef other = (EvtCredHolderRef) o;
        return Objects.equals(unid, other.unid) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(unid, name);
    }

    @Override
    public String toString() {
        return "CredHolder[unid=" + unid + ", name=" + name + "]";
    }
}
