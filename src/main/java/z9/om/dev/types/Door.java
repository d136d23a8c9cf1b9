/*
 * Door device entity, stored in the dev table under discriminator DOOR with devType DOOR. It owns
 * a one-to-one model config with full cascade, and a many-to-many list of templated policies
 * through the door_templatedPolicy join table. Its three other sets are inverse sides of fields on
 * CredPrivBinding, CredHolderPrivBinding and DoorAccessPrivElement, so they change only through
 * the other entity's field.
 */
package z9.om.dev.types;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

import z9.om.cred.CredPrivBinding;
import z9.om.cred.priv.DoorAccessPrivElement;
import z9.om.credholder.CredHolderPrivBinding;
import z9.om.dev.Dev;
import z9.om.dev.DevModConfig;
import z9.om.dev.DevType;
import z9.om.policy.templated.TemplatedPolicy;

/** A door. Access to it is given by privilege bindings and door access privileges. */
@Entity
@DiscriminatorValue("DOOR")
public class Door extends Dev {

    @Embedded
    private DoorConfig doorConfig = new DoorConfig();

    /**
     * Owning side of DevModConfig.dev; cascade ALL saves and removes the config with the door. No
     * orphan removal is set, so replacing the config leaves the old row in place unless it is
     * removed separately.
     */
    @OneToOne(cascade = CascadeType.ALL)
    @JoinColumn(name = "devModConfig_unid")
    private DevModConfig devModConfig;

    /** Creds given access to this door directly. */
    @OneToMany(mappedBy = "devAsDoorAccessPriv")
    private Set<CredPrivBinding> credPrivBindings = new HashSet<>();

    /** Cred holders given access to this door directly. */
    @OneToMany(mappedBy = "devAsDoorAccessPriv")
    private Set<CredHolderPrivBinding> credHolderPrivBindings = new HashSet<>();

    /** The door access privileges this door is an element of. */
    @OneToMany(mappedBy = "dev")
    private Set<DoorAccessPrivElement> doorAccessPrivElements = new HashSet<>();

    /**
     * Owning side of the many-to-many: adding or removing policies in this list writes rows of
     * door_templatedPolicy.
     */
    @ManyToMany
    @JoinTable(name = "door_templatedPolicy",
            joinColumns = @JoinColumn(name = "door_unid"),
            inverseJoinColumns = @JoinColumn(name = "templatedPolicy_unid"))
    private List<TemplatedPolicy> templatedPolicies = new ArrayList<>();

    /**
     * A public no-argument constructor serves both JPA and callers.
     */
    public Door() {
        super(DevType.DOOR);
    }

    /** Never null; a config whose columns are all null is loaded as null and recreated here. */
    public DoorConfig getDoorConfig() {
        if (doorConfig == null) {
            doorConfig = new DoorConfig();
        }
        return doorConfig;
    }

    public DevModConfig getDevModConfig() {
        return devModConfig;
    }

    public void setDevModConfig(DevModConfig devModConfig) {
        this.devModConfig = devModConfig;
    }

    public Set<CredPrivBinding> getCredPrivBindings() {
        return credPrivBindings;
    }

    public Set<CredHolderPrivBinding> getCredHolderPrivBindings() {
        return credHolderPrivBindings;
    }

    public Set<DoorAccessPrivElement> getDoorAccessPrivElements() {
        return doorAccessPrivElements;
    }

    public List<TemplatedPolicy> getTemplatedPolicies() {
        return templatedPolicies;
    }
}
