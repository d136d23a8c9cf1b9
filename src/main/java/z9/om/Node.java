/*
 * JPA entity mapped to the node table, holding a generated key, a separate nodeId number, a name
 * and an optional owning account exposed through AccountLinked.
 */
package z9.om;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/** A server node; devices are assigned to one. */
@Entity
@Table(name = "node")
public class Node implements AccountLinked {

    /**
     * Assigned by the database on insert through an IDENTITY column, so it stays null until the
     * node is first persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;

    /**
     * Separate from unid; nothing in this class ties the two values together.
     */
    private Long nodeId;

    private String name;

    /**
     * Many nodes may share one account, and a null account means the node belongs to none.
     */
    @ManyToOne
    private Account account;

    public Integer getUnid() {
        return unid;
    }

    public void setUnid(Integer unid) {
        this.unid = unid;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public void setNodeId(Long nodeId) {
        this.nodeId = nodeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }
}
