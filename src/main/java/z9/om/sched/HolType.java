/*
 * Stores one holiday type of an account, with a display name and a tag. Hol and SchedElement link
 * to it through their own join tables, so this side holds no collections.
 */
package z9.om.sched;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import z9.om.Account;
import z9.om.AccountLinked;

/** A kind of holiday; holidays and schedule elements name the kinds they apply to. */
@Entity
@Table(name = "holType")
public class HolType implements AccountLinked {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;

    private String name;

    /** Identifies the kind across accounts. */
    private String tag;

    /**
     * The owning account, which getAccount returns for AccountLinked.
     */
    @ManyToOne
    private Account account;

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

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }
}
