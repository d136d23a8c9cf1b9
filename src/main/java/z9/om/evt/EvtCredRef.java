/*
 * Extends the shared unid-and-name reference with a credential number, and widens equality,
 * hashing and toString to include that number.
 */
package z9.om.evt;

import java.math.BigInteger;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import z9.om.cred.Cred;

/**
 * A credential, as an event refers to it: a known Cred (unid, name and number), or only the number
 * read from an unknown one.
 */
@Embeddable
public class EvtCredRef extends EvtObjRef {

    private static final long serialVersionUID = 1L;

    @Column(precision = 40, scale = 0)
    private BigInteger credNum;

    protected EvtCredRef() {
    }

    /**
     * Copies the number from the cred's getCardPin data when there is one; a cred without it
     * leaves credNum null.
     */
    public EvtCredRef(Cred cred) {
        super(cred.getUnid(), cred.getName());
        this.credNum = cred.getCardPin() == null ? null : cred.getCardPin().getCredNum();
    }

    /** An unknown credential with this number. */
    public EvtCredRef(BigInteger credNum) {
        this.credNum = credNum;
    }

    public BigInteger getCredNum() {
        return credNum;
    }

    @Override
    public boolean equals(Object o) {
        // super.equals has already checked the exact class, so the cast cannot fail. Two
        // references are equal only when unid, name and credNum all match.
        return super.equals(o) && Objects.equals(credNum, ((EvtCredRef) o).credNum);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), credNum);
    }

    @Override
    protected String typeName() {
        return "Cred";
    }

    @Override
    public String toString() {
        return "Cred[unid=" + getUnid() + ", name=" + getName() + ", credNum=" + credNum + "]";
    }
}
