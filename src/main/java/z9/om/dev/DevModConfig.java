/*
 * Abstract persistent base for model-specific device configuration, using single-table inheritance
 * with configClass as discriminator. A Door owns the link through its devModConfig join column and
 * cascades all operations to it, so the config is saved and removed with the door. The dev field
 * here is the inverse side and resolves only to a Door.
 */
package z9.om.dev;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import z9.om.dev.types.Door;

/** Model-specific configuration of a device; one subclass per DevModConfigType. */
@Entity
@Table(name = "devModConfig")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "configClass")
public abstract class DevModConfig {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;

    @Enumerated(EnumType.STRING)
    private DevModConfigType type;

    /** The device owning this config (the owning side is the door's devModConfig). */
    @OneToOne(mappedBy = "devModConfig", targetEntity = Door.class)
    private Dev dev;

    protected DevModConfig() {
    }

    protected DevModConfig(DevModConfigType type) {
        this.type = type;
    }

    public Integer getUnid() {
        return unid;
    }

    public void setUnid(Integer unid) {
        this.unid = unid;
    }

    public DevModConfigType getType() {
        return type;
    }

    public Dev getDev() {
        return dev;
    }

    /**
     * Sets only the in-memory inverse; the stored link changes through Door.setDevModConfig.
     */
    public void setDev(Dev dev) {
        this.dev = dev;
    }
}
