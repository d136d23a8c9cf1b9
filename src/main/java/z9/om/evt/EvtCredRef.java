package z9.om.evt;

import java.io.Serializable;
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
public class EvtCredRef implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer unid;

    private String name;

    @Column(precision = 40, scale = 0)
    private BigInteger credNum;

    protected EvtCredRef() {
    }

    public EvtCredRef(Cred cred) {
        this.unid = cred.getUnid();
        this.name = cred.getName();
        this.credNum = cred.getCardPin() == null ? null : cred.getCardPin().getCredNum();
    }

    /** An unknown credential with this number. */
    public EvtCredRef(BigInteger credNum) {
        this.credNum = credNum;
    }

    public Integer getUnid() {
        return unid;
    }

    public String getName() {
        return name;
    }

    public BigInteger getCredNum() {
        return credNum;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EvtCredRef other = (EvtCredRef) o;
        return Objects.equals(unid, other.unid) && Objects.equals(name, other.name)
                && Objects.equals(credNum, other.credNum);
    }

    @Override
    public int hashCode() {
        return Objects.hash(unid, name, credNum);
    }

    @Override
    public String toString() {
        return "Cred[unid=" + unid + ", name=" + name + ", credNum=" + credNum + "]";
    }
}
