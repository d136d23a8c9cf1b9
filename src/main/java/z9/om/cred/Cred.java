/*
 * JPA entity for the cred table that ties a credential to its account, an optional holder, the
 * template it was issued from and an optional key reference. Its card and PIN data, allowed
 * privilege kinds, command behaviour and door access modifiers are embedded in the same row.
 * setNameAuto derives the name from the holder and template already set, so it must run after
 * setCredHolder and setCredTemplate for the name to reflect them. The effective and expires
 * timestamps bound when the credential is valid.
 */
package z9.om.cred;

import java.util.Date;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.cred.encryptionkeys.EncryptionKeyRef;
import z9.om.cred.priv.DoorAccessModifiers;
import z9.om.credholder.CredHolder;

/** A credential: card, PIN, or mobile key, issued from a template, usually to a cred holder. */
@Entity
@Table(name = "cred")
public class Cred implements AccountLinked {

    /**
     * Generated by the database on insert and null before the cred is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;

    private String name;

    /**
     * A primitive boolean, so a new cred starts disabled and the value is never null.
     */
    private boolean enabled;

    @ManyToOne
    private Account account;

    /**
     * Null when the cred has no holder; setNameAuto then leaves out the holder prefix.
     */
    @ManyToOne
    private CredHolder credHolder;

    /**
     * Supplies the second part of setNameAuto's name; with no template, or a template without a
     * name, that part falls back to Cred.
     */
    @ManyToOne
    private CredTemplate credTemplate;

    /** The key of a key-based credential (mobile, PKOC, Aliro). */
    @ManyToOne
    private EncryptionKeyRef encryptionKeyRef;

    /**
     * Initialised so a new cred has a non-null PrivTypes, although its door flag is still null;
     * the setter can replace it with null.
     */
    @Embedded
    private PrivTypes allowedPrivTypes = new PrivTypes();

    /**
     * Embedded value whose columns are in the cred table; null until set.
     */
    @Embedded
    private CardPin cardPin;

    /**
     * Stored by constant name, so renaming a CredLifecycle constant breaks saved rows.
     */
    @Enumerated(EnumType.STRING)
    private CredLifecycle lifecycle;

    @Embedded
    private CredCommandBehavior commandBehavior;

    @Embedded
    private DoorAccessModifiers doorAccessModifiers;

    /**
     * Mapped with TIMESTAMP, so both effective and expires keep the time of day and not just the
     * date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date effective;

    @Temporal(TemporalType.TIMESTAMP)
    private Date expires;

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

    /** Names the cred after its holder and template. */
    public void setNameAuto() {
        // Builds the name in order: the holder's name and a separator, then the template name or
        // Cred. For example, a holder named Visitor and a template named Badge give Visitor -
        // Badge, and no holder with an unnamed template gives Cred.
        StringBuilder sb = new StringBuilder();
        if (credHolder != null && credHolder.getName() != null) {
            sb.append(credHolder.getName()).append(" - ");
        }
        sb.append(credTemplate != null && credTemplate.getName() != null ? credTemplate.getName() : "Cred");
        // Overwrites any name set earlier, including one set through setName.
        this.name = sb.toString();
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

    public CredHolder getCredHolder() {
        return credHolder;
    }

    public void setCredHolder(CredHolder credHolder) {
        this.credHolder = credHolder;
    }

    public CredTemplate getCredTemplate() {
        return credTemplate;
    }

    public void setCredTemplate(CredTemplate credTemplate) {
        this.credTemplate = credTemplate;
    }

    public EncryptionKeyRef getEncryptionKeyRef() {
        return encryptionKeyRef;
    }

    public void setEncryptionKeyRef(EncryptionKeyRef encryptionKeyRef) {
        this.encryptionKeyRef = encryptionKeyRef;
    }

    /** Never null for a new cred; may be null when loaded with no value set. */
    public PrivTypes getAllowedPrivTypes() {
        return allowedPrivTypes;
    }

    public void setAllowedPrivTypes(PrivTypes allowedPrivTypes) {
        this.allowedPrivTypes = allowedPrivTypes;
    }

    public CardPin getCardPin() {
        return cardPin;
    }

    public void setCardPin(CardPin cardPin) {
        this.cardPin = cardPin;
    }

    public CredLifecycle getLifecycle() {
        return lifecycle;
    }

    public void setLifecycle(CredLifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    public CredCommandBehavior getCommandBehavior() {
        return commandBehavior;
    }

    public void setCommandBehavior(CredCommandBehavior commandBehavior) {
        this.commandBehavior = commandBehavior;
    }

    public DoorAccessModifiers getDoorAccessModifiers() {
        return doorAccessModifiers;
    }

    public void setDoorAccessModifiers(DoorAccessModifiers doorAccessModifiers) {
        this.doorAccessModifiers = doorAccessModifiers;
    }

    public Date getEffective() {
        return effective;
    }

    public void setEffective(Date effective) {
        this.effective = effective;
    }

    public Date getExpires() {
        return expires;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }
}
