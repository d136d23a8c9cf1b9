/*
 * Abstract JPA root for credential data formats, all kept in the single dataFormat table with the
 * subclass recorded in the formatClass column. Each subclass passes its DataFormatType to the
 * protected constructor, and the type has no setter, so it is fixed once the object is built. A
 * BasicDataLayout points at one format.
 */
package z9.om.cred.dataformat;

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

/** How credential data is encoded; one subclass per DataFormatType. */
@Entity
@Table(name = "dataFormat")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "formatClass")
public abstract class DataFormat implements AccountLinked {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;

    private String name;

    @ManyToOne
    private Account account;

    /**
     * Stored by name alongside the discriminator; for example, BinaryFormat sets BINARY here and
     * uses BINARY as its discriminator value.
     */
    @Enumerated(EnumType.STRING)
    private DataFormatType dataFormatType;

    /**
     * No-argument constructor for JPA, which then fills dataFormatType from the row.
     */
    protected DataFormat() {
    }

    protected DataFormat(DataFormatType dataFormatType) {
        this.dataFormatType = dataFormatType;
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

    public DataFormatType getDataFormatType() {
        return dataFormatType;
    }
}
