/*
 * Persistent, account-linked named group of doors, identified by a database-generated unid. Its
 * two binding sets are the inverse sides of the doorAccessPriv fields on CredPrivBinding and
 * CredHolderPrivBinding. A grant is therefore recorded by setting that field on the binding, not
 * by adding to these sets. The doors themselves are DoorAccessPrivElement rows that point here;
 * this class keeps no collection of them.
 */
package z9.om.cred.priv;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.cred.CredPrivBinding;
import z9.om.credholder.CredHolderPrivBinding;

/** A named group of doors (its elements) that creds and cred holders can be given access to. */
@Entity
@Table(name = "doorAccessPriv")
public class DoorAccessPriv implements AccountLinked {

    /**
     * IDENTITY generation leaves unid null until the row is inserted, so a new object has no id
     * before it is persisted and flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;

    private String name;

    @ManyToOne
    private Account account;

    @OneToMany(mappedBy = "doorAccessPriv")
    private Set<CredPrivBinding> credPrivBindings = new HashSet<>();

    @OneToMany(mappedBy = "doorAccessPriv")
    private Set<CredHolderPrivBinding> credHolderPrivBindings = new HashSet<>();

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

    @Override
    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public Set<CredPrivBinding> getCredPrivBindings() {
        return credPrivBindings;
    }

    public Set<CredHolderPrivBinding> getCredHolderPrivBindings() {
        return credHolderPrivBindings;
    }
}
