/*
 * Persistent, account-linked holder of creds, with a name, an enabled flag and its privilege
 * bindings. Creds point to their holder through their credHolder field, and creds is the inverse
 * side of that link without cascade, so deleting a holder leaves its creds to be handled
 * separately. Privilege bindings follow the holder's lifecycle through cascade and orphan removal.
 */
package z9.om.credholder;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.cred.Cred;

/** A person (or thing) holding credentials. */
@Entity
@Table(name = "credHolder")
public class CredHolder implements AccountLinked {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;

    private String name;

    /**
     * A primitive boolean, so a new holder starts disabled until setEnabled(true) is called.
     */
    private boolean enabled;

    @ManyToOne
    private Account account;

    @OneToMany(mappedBy = "credHolder")
    private Set<Cred> creds = new HashSet<>();

    /** Saved and deleted with the holder. */
    @OneToMany(mappedBy = "credHolder", cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<CredHolderPrivBinding> privBindings = new HashSet<>();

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

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public Set<Cred> getCreds() {
        return creds;
    }

    /**
     * Removing a binding from this returned set deletes its row on flush through orphanRemoval; a
     * binding added here also needs its credHolder set, since that field writes the foreign key.
     */
    public Set<CredHolderPrivBinding> getPrivBindings() {
        return privBindings;
    }
}
