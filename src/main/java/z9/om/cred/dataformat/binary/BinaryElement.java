/*
 * Abstract JPA root for the pieces of a BinaryFormat, all stored in the binaryElement table with
 * the subclass named in the elementClass column. The type is set once through the protected
 * constructor and has no setter. A BinaryFormat keeps its elements in order, and each takes
 * numBits bits.
 */
package z9.om.cred.dataformat.binary;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

/** One run of bits of a binary format; one subclass per BinaryElementType. */
@Entity
@Table(name = "binaryElement")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "elementClass")
public abstract class BinaryElement {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;

    /**
     * Stored by name; for parity elements it tells even from odd, because both share the PARITY
     * discriminator.
     */
    @Enumerated(EnumType.STRING)
    private BinaryElementType type;

    /** Length of the element in bits. */
    private Integer numBits;

    /**
     * For JPA, which restores type from the row.
     */
    protected BinaryElement() {
    }

    protected BinaryElement(BinaryElementType type) {
        this.type = type;
    }

    public Integer getUnid() {
        return unid;
    }

    public void setUnid(Integer unid) {
        this.unid = unid;
    }

    public BinaryElementType getType() {
        return type;
    }

    public Integer getNumBits() {
        return numBits;
    }

    public void setNumBits(Integer numBits) {
        this.numBits = numBits;
    }
}
