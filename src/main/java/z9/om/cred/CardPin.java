/*
 * Embeddable value whose columns live in the owning entity's table, holding a credential's number,
 * PIN, PIN-uniqueness flag, facility code and issue code.
 */
package z9.om.cred;

import java.math.BigInteger;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/** The card number and PIN data of a credential. */
@Embeddable
public class CardPin {

    /**
     * Precision 40 with scale 0 stores whole numbers of up to 40 decimal digits, more than a long
     * can hold.
     */
    @Column(precision = 40, scale = 0)
    private BigInteger credNum;

    /**
     * A String, so a PIN such as 0042 keeps its leading zeros, which a numeric type would drop.
     */
    private String pin;

    /**
     * Boxed, so null, true and false are three distinct states.
     */
    private Boolean pinUnique;

    private Integer facilityCode;

    @Column(precision = 40, scale = 0)
    private BigInteger issueCode;

    public BigInteger getCredNum() {
        return credNum;
    }

    public void setCredNum(BigInteger credNum) {
        this.credNum = credNum;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public Boolean getPinUnique() {
        return pinUnique;
    }

    public void setPinUnique(Boolean pinUnique) {
        this.pinUnique = pinUnique;
    }

    public Integer getFacilityCode() {
        return facilityCode;
    }

    public void setFacilityCode(Integer facilityCode) {
        this.facilityCode = facilityCode;
    }

    public BigInteger getIssueCode() {
        return issueCode;
    }

    public void setIssueCode(BigInteger issueCode) {
        this.issueCode = issueCode;
    }
}
