/*
 * DataLayout subclass stored with discriminator BASIC that points at one shared DataFormat.
 */
package z9.om.cred.datalayout.basic;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import z9.om.cred.dataformat.DataFormat;
import z9.om.cred.datalayout.DataLayout;
import z9.om.cred.datalayout.DataLayoutType;

/** A layout holding one data format. */
@Entity
@DiscriminatorValue("BASIC")
public class BasicDataLayout extends DataLayout {

    /**
     * Many-to-one, so several layouts may share one format; null until set.
     */
    @ManyToOne
    private DataFormat dataFormat;

    /**
     * A public no-argument constructor used both by JPA and by callers, and it always fixes
     * layoutType to BASIC.
     */
    public BasicDataLayout() {
        super(DataLayoutType.BASIC);
    }

    public DataFormat getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(DataFormat dataFormat) {
        this.dataFormat = dataFormat;
    }
}
