/*
 * Stores a phone registered for mobile credentials: its name, mobileId and phone number, its OS
 * and language, its public key, its confirmation state and its push token. The public key is a
 * many-to-one link to an EncryptionKeyRef row, so several devices may point at the same key row.
 * The links to cred holders are owned by CredHolderPhone through its mobileDevice field, so the
 * set here only mirrors them. logPrefix builds a tag for log lines from the phone number.
 */
package z9.om.mobile;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import z9.om.cred.encryptionkeys.EncryptionKeyRef;
import z9.om.credholder.CredHolderPhone;

/** A phone registered with the mobile credential API. */
@Entity
@Table(name = "mobileDevice")
public class MobileDevice {

    /**
     * Identity key assigned by the database on insert; null until the device is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;

    private String name;

    /**
     * Primitive, so a new instance starts out false, and null is never returned.
     */
    private boolean enabled;

    /** The device's 64-bit id, read as unsigned by the API and stored in a signed long. */
    private Long mobileId;

    private String phoneNumber;

    private String language;

    @Enumerated(EnumType.STRING)
    private MobileOS os;

    /** The device's public key. */
    @ManyToOne
    private EncryptionKeyRef publicKey;

    /**
     * Primitive, so a new instance starts unconfirmed. setConfirmed does not touch
     * confirmationDate, so keep the two in step.
     */
    private boolean confirmed;

    @Temporal(TemporalType.TIMESTAMP)
    private Date confirmationDate;

    /**
     * Holds up to 1024 characters.
     */
    @Column(length = 1024)
    private String pushToken;

    /**
     * mappedBy makes CredHolderPhone.mobileDevice the owning side. Set that field to link a phone,
     * because adding to this set alone writes nothing to the database.
     */
    @OneToMany(mappedBy = "mobileDevice")
    private Set<CredHolderPhone> credHolderPhones = new HashSet<>();

    /** "[MobileDevice phoneNumber]", or "" with no phone number. */
    public String logPrefix() {
        // Returns an empty string rather than null, so callers can concatenate it into a log line
        // without a check. For example, phoneNumber 12345 gives "[MobileDevice 12345]".
        return phoneNumber == null ? "" : "[MobileDevice " + phoneNumber + "]";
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

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Long getMobileId() {
        return mobileId;
    }

    public void setMobileId(Long mobileId) {
        this.mobileId = mobileId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public MobileOS getOs() {
        return os;
    }

    public void setOs(MobileOS os) {
        this.os = os;
    }

    public EncryptionKeyRef getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(EncryptionKeyRef publicKey) {
        this.publicKey = publicKey;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public Date getConfirmationDate() {
        return confirmationDate;
    }

    public void setConfirmationDate(Date confirmationDate) {
        this.confirmationDate = confirmationDate;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    /**
     * Returns the live set. There is no setter, and the field starts empty, so it is never null on
     * a new instance.
     */
    public Set<CredHolderPhone> getCredHolderPhones() {
        return credHolderPhones;
    }
}
