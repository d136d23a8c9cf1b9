/*
 * JPA entity for the devPartition table with a generated key and a name; unlike Node it does not
 * implement AccountLinked, so it carries no owning account.
 */
package z9.om;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/** A partition devices can be placed in. */
@Entity
@Table(name = "devPartition")
public class Partition {

    /**
     * Assigned by the database on insert and null before the partition is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;

    private String name;

    public Integer getUnid() {
        return unid;
    }

    public void setUnid(Integer unid) {
        this.unid = unid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
