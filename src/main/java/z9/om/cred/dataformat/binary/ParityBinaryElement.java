/*
 * Binary element stored with discriminator PARITY: one bit whose value depends on the rangeNumBits
 * bits starting at rangeStart.
 */
package z9.om.cred.dataformat.binary;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * A parity bit (type EVEN_PARITY or ODD_PARITY) over the rangeNumBits bits that start at bit
 * rangeStart of the format (bit 0 is the first bit sent). The parity bit itself is not counted
 * when it lies inside the range.
 */
@Entity
@DiscriminatorValue("PARITY")
public class ParityBinaryElement extends BinaryElement {

    /**
     * For example, EVEN_PARITY with rangeStart 1 and rangeNumBits 12 covers bits 1 to 12; if three
     * of those bits are ones, the parity bit is 1 so the count, itself included, is four.
     */
    private Integer rangeStart;

    private Integer rangeNumBits;

    /**
     * For JPA, which restores type from the row.
     */
    protected ParityBinaryElement() {
    }

    /** type: EVEN_PARITY or ODD_PARITY. */
    public ParityBinaryElement(BinaryElementType type) {
        super(type);
    }

    public Integer getRangeStart() {
        return rangeStart;
    }

    public void setRangeStart(Integer rangeStart) {
        this.rangeStart = rangeStart;
    }

    public Integer getRangeNumBits() {
        return rangeNumBits;
    }

    public void setRangeNumBits(Integer rangeNumBits) {
        this.rangeNumBits = rangeNumBits;
    }
}
