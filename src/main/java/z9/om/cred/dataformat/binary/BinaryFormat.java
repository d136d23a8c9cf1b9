/*
 * DataFormat subclass stored with discriminator BINARY that holds a bit-length range and the
 * ordered list of elements making up the bits.
 */
package z9.om.cred.dataformat.binary;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;

import z9.om.cred.dataformat.DataFormat;
import z9.om.cred.dataformat.DataFormatType;

/** A data format of minBits..maxBits bits made of ordered elements. */
@Entity
@DiscriminatorValue("BINARY")
public class BinaryFormat extends DataFormat {

    /**
     * Primitive ints, so an unset bound reads 0 rather than null.
     */
    private int minBits;

    private int maxBits;

    /**
     * An owned list: cascade ALL saves and deletes elements with the format, orphanRemoval deletes
     * an element removed from the list, and elementIndex stores each position, so the first
     * element is saved with index 0.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "binaryFormat_unid")
    @OrderColumn(name = "elementIndex")
    private List<BinaryElement> elements = new ArrayList<>();

    public BinaryFormat() {
        super(DataFormatType.BINARY);
    }

    public int getMinBits() {
        return minBits;
    }

    public void setMinBits(int minBits) {
        this.minBits = minBits;
    }

    public int getMaxBits() {
        return maxBits;
    }

    public void setMaxBits(int maxBits) {
        this.maxBits = maxBits;
    }

    /**
     * Returns the live list rather than a copy, so adding or removing through it changes what is
     * saved.
     */
    public List<BinaryElement> getElements() {
        return elements;
    }
}
