/*
 * Defines one time window of a schedule, together with the weekdays and holiday types it applies
 * on. start and stop are times of day, and plusDays says how many days after the start day the
 * stop falls, so a window can run past midnight. Days are kept as enum names in a table of their
 * own, and holiday types through a many-to-many join table. level ties the element to one of
 * Sched's level mappings, and customCycle embeds a repeat flag in this row.
 */
package z9.om.sched;

import java.sql.Time;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One interval of a schedule: from start to stop (plusDays later) on each of schedDays, and on
 * holidays of holTypes.
 */
@Entity
@Table(name = "schedElement")
public class SchedElement {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;

    /**
     * Owning side of Sched.elements; set it so the element is stored under its schedule.
     */
    @ManyToOne
    private Sched sched;

    @Column(name = "startTime")
    private Time start;

    @Column(name = "stopTime")
    private Time stop;

    /**
     * Primitive and 0 by default, which puts stop on the same day as start. For example, start
     * 22:00, stop 06:00 and plusDays 1 make a window that ends the next morning.
     */
    private int plusDays;

    /**
     * One row for each element and day; the set keeps each day only once.
     */
    @ElementCollection
    @CollectionTable(name = "schedElement_schedDay", joinColumns = @JoinColumn(name = "schedElement_unid"))
    @Enumerated(EnumType.STRING)
    @Column(name = "schedDay")
    private Set<SchedDay> schedDays = new HashSet<>();

    /**
     * Owning side; schedElement_holType holds one row for each element and type pair.
     */
    @ManyToMany
    @JoinTable(name = "schedElement_holType",
            joinColumns = @JoinColumn(name = "schedElement_unid"),
            inverseJoinColumns = @JoinColumn(name = "holType_unid"))
    private Set<HolType> holTypes = new HashSet<>();

    /** Level of a multi-level schedule; see Sched.levelMappings. */
    @Column(name = "schedLevel")
    private Integer level;

    /**
     * If every column of the embedded CustomCycle is null, the provider may load this field as
     * null, so check for null before reading it.
     */
    @Embedded
    private CustomCycle customCycle;

    public Integer getUnid() {
        return unid;
    }

    public void setUnid(Integer unid) {
        this.unid = unid;
    }

    public Sched getSched() {
        return sched;
    }

    public void setSched(Sched sched) {
        this.sched = sched;
    }

    public Time getStart() {
        return start;
    }

    public void setStart(Time start) {
        this.start = start;
    }

    public Time getStop() {
        return stop;
    }

    public void setStop(Time stop) {
        this.stop = stop;
    }

    public int getPlusDays() {
        return plusDays;
    }

    public void setPlusDays(int plusDays) {
        this.plusDays = plusDays;
    }

    /**
     * Returns the live set; there is no setter, so edit the days on this set directly.
     */
    public Set<SchedDay> getSchedDays() {
        return schedDays;
    }

    /**
     * Returns the live set; there is no setter, so edit the types on this set directly.
     */
    public Set<HolType> getHolTypes() {
        return holTypes;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public CustomCycle getCustomCycle() {
        return customCycle;
    }

    public void setCustomCycle(CustomCycle customCycle) {
        this.customCycle = customCycle;
    }
}
