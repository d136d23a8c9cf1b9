/*
 * Stores policies of every template in one table. The policyClass discriminator picks the Java
 * class on load, while type records the template in a column of its own. Subclasses with settings
 * add their columns to the same table, so those columns stay null on rows of other classes. Each
 * policy belongs to one account, which it exposes through AccountLinked.
 */
package z9.om.policy.templated;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.policy.PolicyTemplateType;

/** A policy built from a template. Types that carry settings have their own subclass. */
@Entity
@Table(name = "templatedPolicy")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "policyClass")
public class TemplatedPolicy implements AccountLinked {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;

    private String name;

    @ManyToOne
    private Account account;

    @Enumerated(EnumType.STRING)
    private PolicyTemplateType type;

    /**
     * Leaves type null, so a caller that builds a plain TemplatedPolicy sets the template through
     * setType.
     */
    public TemplatedPolicy() {
    }

    /**
     * Lets a subclass fix the template type at construction.
     */
    protected TemplatedPolicy(PolicyTemplateType type) {
        this.type = type;
    }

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

    public PolicyTemplateType getType() {
        return type;
    }

    /**
     * On a subclass, keep this equal to the type its constructor set, since the class stored in
     * policyClass does not change with it.
     */
    public void setType(PolicyTemplateType type) {
        this.type = type;
    }
}
