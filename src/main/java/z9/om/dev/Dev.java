/*
 * Abstract base of every device entity, mapped with single-table inheritance: all subclasses share
 * the dev table, and the devClass column holds each row's discriminator value, such as DOOR or
 * CONTROLLER. A subclass fixes devType through the protected constructor, since devType has no
 * setter. Devices form two trees, a physical one through physicalParent with physicalChildren as
 * its inverse, and a logical one through logicalParent. Common settings sit in an embedded
 * DevConfig whose getter never returns null.
 */
package z9.om.dev;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.Node;
import z9.om.Partition;

/** A device: a door, a controller, ... All kinds share one table. */
@Entity
@Table(name = "dev")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "devClass")
public abstract class Dev implements AccountLinked {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;

    private String name;

    /**
     * Primitive, so a new device starts disabled.
     */
    private boolean enabled;

    private String address;

    private String externalId;

    /**
     * Every enum here is stored by constant name, so renaming or removing a constant leaves stored
     * rows holding a name the enum no longer has.
     */
    @Enumerated(EnumType.STRING)
    private DevType devType;

    @Enumerated(EnumType.STRING)
    private DevMod devMod;

    @Enumerated(EnumType.STRING)
    private DevPlatform devPlatform;

    @Enumerated(EnumType.STRING)
    private DevUse devUse;

    @Enumerated(EnumType.STRING)
    private DevSubType devSubType;

    private String timeZone;

    /**
     * Boxed, so null is possible and is distinct from false.
     */
    private Boolean ignoreDaylightSavings;

    @ManyToOne
    private Account account;

    @ManyToOne
    private Node node;

    @ManyToOne
    private Partition partition;

    /**
     * LAZY asks the provider to load the parent only when it is first accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private Dev physicalParent;

    /**
     * Inverse side of physicalParent: to move a device, set physicalParent on the child, because
     * adding to or removing from this set alone is not saved.
     */
    @OneToMany(mappedBy = "physicalParent")
    private Set<Dev> physicalChildren = new HashSet<>();

    /**
     * Separate from the physical tree; no inverse collection of logical children is mapped here.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private Dev logicalParent;

    /**
     * Starts non-null for new objects; the getter covers rows that load it as null.
     */
    @Embedded
    private DevConfig devConfig = new DevConfig();

    /**
     * No-argument constructor for JPA; devType stays null until the row is loaded.
     */
    protected Dev() {
    }

    protected Dev(DevType devType) {
        this.devType = devType;
    }

    public Integer getUnid() {
        return unid;
    }

    public void setUnid(Integer unid) {
        this.unid = unid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public DevType getDevType() {
        return devType;
    }

    public DevMod getDevMod() {
        return devMod;
    }

    public void setDevMod(DevMod devMod) {
        this.devMod = devMod;
    }

    public DevPlatform getDevPlatform() {
        return devPlatform;
    }

    public void setDevPlatform(DevPlatform devPlatform) {
        this.devPlatform = devPlatform;
    }

    public DevUse getDevUse() {
        return devUse;
    }

    public void setDevUse(DevUse devUse) {
        this.devUse = devUse;
    }

    public DevSubType getDevSubType() {
        return devSubType;
    }

    public void setDevSubType(DevSubType devSubType) {
        this.devSubType = devSubType;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public Boolean getIgnoreDaylightSavings() {
        return ignoreDaylightSavings;
    }

    public void setIgnoreDaylightSavings(Boolean ignoreDaylightSavings) {
        this.ignoreDaylightSavings = ignoreDaylightSavings;
    }

    @Override
    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    public Partition getPartition() {
        return partition;
    }

    public void setPartition(Partition partition) {
        this.partition = partition;
    }

    public Dev getPhysicalParent() {
        return physicalParent;
    }

    public void setPhysicalParent(Dev physicalParent) {
        this.physicalParent = physicalParent;
    }

    public Set<Dev> getPhysicalChildren() {
        return physicalChildren;
    }

    public Dev getLogicalParent() {
        return logicalParent;
    }

    public void setLogicalParent(Dev logicalParent) {
        this.logicalParent = logicalParent;
    }

    /** Never null; a config whose columns are all null is loaded as null and recreated here. */
    public DevConfig getDevConfig() {
        // Replaces the null with an empty config on first read, so later calls return that same
        // instance and changes to it are tracked with the device.
        if (devConfig == null) {
            devConfig = new DevConfig();
        }
        return devConfig;
    }
}
