/*
 * Groups an account's holidays into a calendar that controls their lifecycle, with each Hol
 * pointing back through its holCal field.
 */
package z9.om.sched;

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

/** A holiday calendar: the holidays (elements) of an account. */
@Entity
@Table(name = "holCal")
public class HolCal implements AccountLinked {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;

    private String name;

    @ManyToOne
    private Account account;

    /**
     * Cascade ALL saves and deletes holidays along with the calendar, and orphanRemoval deletes a
     * holiday once it leaves this set. Hol.holCal is the owning side, so set it as well when you
     * add a holiday.
     */
    @OneToMany(mappedBy = "holCal", cascade = CascadeType.ALL, orphanRemoval = true)
    private Set<Hol> elements = new HashSet<>();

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

    /**
     * Returns the live set, which is what cascade and orphan removal act on.
     */
    public Set<Hol> getElements() {
        return elements;
    }
}
