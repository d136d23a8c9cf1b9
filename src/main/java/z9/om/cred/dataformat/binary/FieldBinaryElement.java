/*
 * Binary element stored with discriminator FIELD whose bits carry one DataFormatField or a fixed
 * staticValue.
 */
package z9.om.cred.dataformat.binary;

import java.math.BigInteger;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import z9.om.cred.dataformat.DataFormatField;

/** An element holding a field, such as the cred number; a static value fixes its content. */
@Entity
@DiscriminatorValue("FIELD")
public class FieldBinaryElement extends BinaryElement {

    @Enumerated(EnumType.STRING)
    @Column(name = "dataFormatField")
    private DataFormatField field;

    /**
     * Holds whole numbers of up to 40 decimal digits, wider than a long; null when the element has
     * no fixed value.
     */
    @Column(precision = 40, scale = 0)
    private BigInteger staticValue;

    /**
     * Always sets type FIELD.
     */
    public FieldBinaryElement() {
        super(BinaryElementType.FIELD);
    }

    public DataFormatField getField() {
        return field;
    }

    public void setField(DataFormatField field) {
        this.field = field;
    }

    public BigInteger getStaticValue() {
        return staticValue;
    }

    public void setStaticValue(BigInteger staticValue) {
        this.staticValue = staticValue;
    }
}
