/*
 * Persistent phone number of a cred holder, tied to a mobile device. Both links are owning
 * many-to-one fields and CredHolder keeps no phone collection, so a holder's phones are found by
 * querying from this side. Nothing here stops one holder or one device from having several phone
 * rows.
 */
package z9.om.credholder;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import z9.om.mobile.MobileDevice;

/** A phone number of a cred holder, linked to the mobile device registered with it. */
@Entity
@Table(name = "credHolderPhone")
public class CredHolderPhone {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;

    /**
     * Stored as given; nothing here normalizes the number.
     */
    private String phoneNumber;

    @ManyToOne
    private CredHolder credHolder;

    @ManyToOne
    private MobileDevice mobileDevice;

    public Integer getUnid() {
        return unid;
    }

    public void setUnid(Integer unid) {
        this.unid = unid;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public CredHolder getCredHolder() {
        return credHolder;
    }

    public void setCredHolder(CredHolder credHolder) {
        this.credHolder = credHolder;
    }

    public MobileDevice getMobileDevice() {
        return mobileDevice;
    }

    public void setMobileDevice(MobileDevice mobileDevice) {
        this.mobileDevice = mobileDevice;
    }
}
