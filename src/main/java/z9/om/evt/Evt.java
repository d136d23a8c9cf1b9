/*
 * Records one event: what happened (code, sub code, modifiers, raw value, data), when the device
 * and the database saw it, and which device, node, account, partition, cred and cred holder it
 * concerned. Each related object is kept as an embedded reference of unid and name in columns of
 * the evt row itself, so reading an event needs no join to those tables. The code and sub code can
 * also be read and written as one combined constant through a transient accessor pair. That pair
 * derives from and updates the two stored fields and holds no state of its own.
 */
package z9.om.evt;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import z9.om.cred.CredPresentation;

/**
 * A stored event. It refers to devices, creds and the rest by value (Evt*Ref), so it stays readable
 * after they change or are deleted.
 */
@Entity
@Table(name = "evt")
public class Evt {

    /**
     * Identity key assigned by the database on insert; null for an event not yet stored.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;

    /**
     * Both code enums are stored by constant name, so renaming a constant orphans stored rows.
     */
    @Enumerated(EnumType.STRING)
    private EvtCode evtCode;

    @Enumerated(EnumType.STRING)
    private EvtSubCode evtSubCode;

    /** When the device says the event happened. */
    @Temporal(TemporalType.TIMESTAMP)
    private Date hwDateTime;

    /** When the event was stored. */
    @Temporal(TemporalType.TIMESTAMP)
    private Date dbDateTime;

    /** 0 is the highest. */
    private Integer priority;

    /**
     * Modifiers live in their own table keyed by evt_unid and are loaded eagerly with the event,
     * so they can be read after the persistence context closes. Because this is a set, adding the
     * same modifier twice keeps one entry.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "evt_evtModifier", joinColumns = @JoinColumn(name = "evt_unid"))
    @Enumerated(EnumType.STRING)
    @Column(name = "evtModifier")
    private Set<EvtModifier> evtModifiers = new HashSet<>();

    @Enumerated(EnumType.STRING)
    private CredPresentation credPresentation;

    /**
     * Holds at most 19 digits, 4 of them after the point, so values with more fractional digits
     * cannot be stored exactly.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal rawValue;

    /**
     * Mapped to the evtData column with room for 4096 characters; keep longer text out of this
     * field.
     */
    @Column(name = "evtData", length = 4096)
    private String data;

    /**
     * Every Evt*Ref inherits the same unid and name fields from EvtObjRef. Without these overrides
     * all six embedded references would map to the same two columns. Each pair is therefore
     * renamed with its own prefix, here devUnid and devName.
     */
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "unid", column = @Column(name = "devUnid")),
            @AttributeOverride(name = "name", column = @Column(name = "devName"))})
    private EvtDevRef evtDevRef;

    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "unid", column = @Column(name = "nodeUnid")),
            @AttributeOverride(name = "name", column = @Column(name = "nodeName"))})
    private EvtNodeRef evtNodeRef;

    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "unid", column = @Column(name = "accountUnid")),
            @AttributeOverride(name = "name", column = @Column(name = "accountName"))})
    private EvtAccountRef evtAccountRef;

    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "unid", column = @Column(name = "partitionUnid")),
            @AttributeOverride(name = "name", column = @Column(name = "partitionName"))})
    private EvtPartitionRef evtPartitionRef;

    /**
     * Besides the shared unid and name, the cred reference also maps credNum, to a 40-digit
     * integer column that matches the precision declared on the field.
     */
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "unid", column = @Column(name = "credUnid")),
            @AttributeOverride(name = "name", column = @Column(name = "credName")),
            @AttributeOverride(name = "credNum", column = @Column(name = "credNum", precision = 40, scale = 0))})
    private EvtCredRef evtCredRef;

    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "unid", column = @Column(name = "credHolderUnid")),
            @AttributeOverride(name = "name", column = @Column(name = "credHolderName"))})
    private EvtCredHolderRef evtCredHolderRef;

    public Integer getUnid() {
        return unid;
    }

    public void setUnid(Integer unid) {
        this.unid = unid;
    }

    public EvtCode getEvtCode() {
        return evtCode;
    }

    public void setEvtCode(EvtCode evtCode) {
        this.evtCode = evtCode;
    }

    public EvtSubCode getEvtSubCode() {
        return evtSubCode;
    }

    public void setEvtSubCode(EvtSubCode evtSubCode) {
        this.evtSubCode = evtSubCode;
    }

    /** The code and sub code as one constant, or null when the pair has none. */
    @Transient
    public EvtCodeAndSubCode getEvtCodeAndSubCode() {
        // Looks up the combined constant for the current code pair. @Transient keeps JPA from
        // mapping it as a property, so nothing extra is stored.
        return EvtCodeAndSubCode.forEvtCodeAndSubCode(evtCode, evtSubCode);
    }

    /** Sets both the code and the sub code. */
    public void setEvtCodeAndSubCode(EvtCodeAndSubCode evtCodeAndSubCode) {
        // A null argument clears both fields; otherwise both come from the same constant. The code
        // and sub code therefore always change together, and a new code is never left paired with
        // an old sub code.
        this.evtCode = evtCodeAndSubCode == null ? null : evtCodeAndSubCode.getEvtCode();
        this.evtSubCode = evtCodeAndSubCode == null ? null : evtCodeAndSubCode.getEvtSubCode();
    }

    public Date getHwDateTime() {
        return hwDateTime;
    }

    public void setHwDateTime(Date hwDateTime) {
        this.hwDateTime = hwDateTime;
    }

    public Date getDbDateTime() {
        return dbDateTime;
    }

    public void setDbDateTime(Date dbDateTime) {
        this.dbDateTime = dbDateTime;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    /**
     * Returns the live set, so callers add or remove modifiers on it directly. There is no setter,
     * and the field starts as an empty set, so a new event never has a null set.
     */
    public Set<EvtModifier> getEvtModifiers() {
        return evtModifiers;
    }

    public CredPresentation getCredPresentation() {
        return credPresentation;
    }

    public void setCredPresentation(CredPresentation credPresentation) {
        this.credPresentation = credPresentation;
    }

    public BigDecimal getRawValue() {
        return rawValue;
    }

    public void setRawValue(BigDecimal rawValue) {
        this.rawValue = rawValue;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public EvtDevRef getEvtDevRef() {
        return evtDevRef;
    }

    public void setEvtDevRef(EvtDevRef evtDevRef) {
        this.evtDevRef = evtDevRef;
    }

    public EvtNodeRef getEvtNodeRef() {
        return evtNodeRef;
    }

    public void setEvtNodeRef(EvtNodeRef evtNodeRef) {
        this.evtNodeRef = evtNodeRef;
    }

    public EvtAccountRef getEvtAccountRef() {
        return evtAccountRef;
    }

    public void setEvtAccountRef(EvtAccountRef evtAccountRef) {
        this.evtAccountRef = evtAccountRef;
    }

    public EvtPartitionRef getEvtPartitionRef() {
        return evtPartitionRef;
    }

    public void setEvtPartitionRef(EvtPartitionRef evtPartitionRef) {
        this.evtPartitionRef = evtPartitionRef;
    }

    public EvtCredRef getEvtCredRef() {
        return evtCredRef;
    }

    public void setEvtCredRef(EvtCredRef evtCredRef) {
        this.evtCredRef = evtCredRef;
    }

    public EvtCredHolderRef getEvtCredHolderRef() {
        return evtCredHolderRef;
    }

    public void setEvtCredHolderRef(EvtCredHolderRef evtCredHolderRef) {
        this.evtCredHolderRef = evtCredHolderRef;
    }
}
