/*
 * JPA entity for the credTemplate table: a named, account-owned template whose embedded
 * CardPinTemplate columns live in the same row and set how its creds are read. Cred points to it
 * through credTemplate, and Cred.setNameAuto uses its name.
 */
package z9.om.cred;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import z9.om.Account;
import z9.om.AccountLinked;

/** Template credentials are issued from. */
@Entity
@Table(name = "credTemplate")
public class CredTemplate implements AccountLinked {

    /**
     * Generated by the database on insert and null before the template is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;

    private String name;

    /**
     * A null account means the template belongs to no account.
     */
    @ManyToOne
    private Account account;

    /**
     * Hibernate loads an embedded value as null when all its columns are null, so callers must
     * check this for null before reading it.
     */
    @Embedded
    private CardPinTemplate cardPinTemplate;

    /** Rebranding package code for the mobile app of holders of this template's creds. */
    private Integer rebrandingCode;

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

    public CardPinTemplate getCardPinTemplate() {
        return cardPinTemplate;
    }

    public void setCardPinTemplate(CardPinTemplate cardPinTemplate) {
        this.cardPinTemplate = cardPinTemplate;
    }

    public Integer getRebrandingCode() {
        return rebrandingCode;
    }

    public void setRebrandingCode(Integer rebrandingCode) {
        this.rebrandingCode = rebrandingCode;
    }
}
