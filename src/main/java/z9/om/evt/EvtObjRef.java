/*
 * Holds the unid and name shared by every Evt*Ref subclass. It gives them value equality, and a
 * toString tagged with each subclass's typeName.
 */
package z9.om.evt;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.MappedSuperclass;

/** An object as an event or a state record refers to it. Keeps the unid and name, so it outlives the object. */
@MappedSuperclass
public abstract class EvtObjRef implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer unid;

    private String name;

    protected EvtObjRef() {
    }

    protected EvtObjRef(Integer unid, String name) {
        this.unid = unid;
        this.name = name;
    }

    public Integer getUnid() {
        return unid;
    }

    public String getName() {
        return name;
    }

    /** The kind of object, as toString names it. */
    protected abstract String typeName();

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes makes a dev reference and a node reference with the same unid
        // and name unequal. It also keeps equality symmetric for subclasses that add fields, such
        // as EvtCredRef.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EvtObjRef other = (EvtObjRef) o;
        return Objects.equals(unid, other.unid) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(unid, name);
    }

    @Override
    public String toString() {
        // For example, an EvtDevRef with unid 7 and name Front gives "Dev[unid=7, name=Front]".
        return typeName() + "[unid=" + unid + ", name=" + name + "]";
    }
}
