/*
 * Persists a door's lock settings as one subtype of DevModConfig. The shared table tells it apart
 * by the discriminator DOOR_Z9_LOCK, which the constructor also passes on as its DevModConfigType.
 * The function is stored by constant name in column z9LockFunction, and the modifiers as columns
 * of the same row. The event policies are rows of a separate table keyed by devModConfig_unid.
 */
package z9.drivers.z9lockio.om;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.OrderColumn;

import z9.om.dev.DevModConfig;
import z9.om.dev.DevModConfigType;

/** Configuration of a Z9 Lock door: lock function, its modifiers, and event policies. */
@Entity
@DiscriminatorValue("DOOR_Z9_LOCK")
public class Z9LockDoorDevModConfig extends DevModConfig {

    @Enumerated(EnumType.STRING)
    @Column(name = "z9LockFunction")
    private Z9LockFunction function;

    @Embedded
    private Z9LockFunctionModifiers functionModifiers;

    /**
     * The list starts empty and has no setter. Callers edit the list that getEvtPolicies returns,
     * and its order is saved as policyIndex.
     */
    @ElementCollection
    @CollectionTable(name = "z9LockDoorDevModConfig_evtPolicy", joinColumns = @JoinColumn(name = "devModConfig_unid"))
    @OrderColumn(name = "policyIndex")
    private List<Z9LockEvtPolicy> evtPolicies = new ArrayList<>();

    public Z9LockDoorDevModConfig() {
        super(DevModConfigType.DOOR_Z9_LOCK);
    }

    public Z9LockFunction getFunction() {
        return function;
    }

    public void setFunction(Z9LockFunction function) {
        this.function = function;
    }

    public Z9LockFunctionModifiers getFunctionModifiers() {
        return functionModifiers;
    }

    public void setFunctionModifiers(Z9LockFunctionModifiers functionModifiers) {
        this.functionModifiers = functionModifiers;
    }

    public List<Z9LockEvtPolicy> getEvtPolicies() {
        return evtPolicies;
    }
}
