/*
 * Abstract JPA root for data layouts, all kept in the dataLayout table with the subclass named in
 * the layoutClass discriminator. Each layout belongs to an account and has a priority, and
 * ObjPropertyAuto.DataLayout.priority names that field for criteria queries. A CardPinTemplate
 * points at one layout, or allows any of the account's layouts.
 */
package z9.om.cred.datalayout;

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

/** How the data read from a credential is laid out; one subclass per DataLayoutType. */
@Entity
@Table(name = "dataLayout")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "layoutClass")
public abstract class DataLayout implements AccountLinked {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;

    private String name;

    @ManyToOne
    private Account account;

    /** Lower values are tried first. */
    private Integer priority;

    /**
     * Set once through the protected constructor and stored by name; BasicDataLayout sets BASIC,
     * which matches its discriminator.
     */
    @Enumerated(EnumType.STRING)
    private DataLayoutType layoutType;

    protected DataLayout() {
    }

    protected DataLayout(DataLayoutType layoutType) {
        this.layoutType = layoutType;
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

    /**
     * May return null. With priorities 1 and 5, the layout with 1 is tried first.
     */
    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public DataLayoutType getLayoutType() {
        return layoutType;
    }
}
