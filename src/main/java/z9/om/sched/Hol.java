/*
 * Describes one holiday in a holiday calendar: its date, an optional time window, yearly repeat
 * settings and the holiday types it belongs to. It uses java.sql types, so the date carries no
 * time of day, and start and stop carry no date. Each holiday belongs to one HolCal through
 * holCal, the owning side of that calendar's elements set. Types are linked through the
 * hol_holType join table, and the allHolTypes flag is kept beside that set.
 */
package z9.om.sched;

import java.sql.Date;
import java.sql.Time;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A holiday on date, from start to stop (null meaning the whole day). A repeating holiday recurs
 * every year, or for numYearsRepeat years when that is set.
 */
@Entity
@Table(name = "hol")
public class Hol {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;

    private String name;

    /**
     * Owning side of HolCal.elements. Set this so the link is stored, because adding the holiday
     * to the calendar's set alone does not write the foreign key.
     */
    @ManyToOne
    private HolCal holCal;

    /**
     * A calendar date only; any time of day is held in start and stop.
     */
    @Column(name = "holDate")
    private Date date;

    @Column(name = "startTime")
    private Time start;

    @Column(name = "stopTime")
    private Time stop;

    private boolean allHolTypes;

    /**
     * Primitive, so a new holiday does not repeat until the flag is set. numYearsRepeat is a
     * separate nullable count.
     */
    @Column(name = "repeating")
    private boolean repeat;

    private Integer numYearsRepeat;

    /**
     * Owning side of the many-to-many. hol_holType holds one row for each holiday and type pair,
     * and the set drops duplicates.
     */
    @ManyToMany
    @JoinTable(name = "hol_holType",
            joinColumns = @JoinColumn(name = "hol_unid"),
            inverseJoinColumns = @JoinColumn(name = "holType_unid"))
    private Set<HolType> holTypes = new HashSet<>();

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

    public HolCal getHolCal() {
        return holCal;
    }

    public void setHolCal(HolCal holCal) {
        this.holCal = holCal;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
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

    public boolean isAllHolTypes() {
        return allHolTypes;
    }

    public void setAllHolTypes(boolean allHolTypes) {
        this.allHolTypes = allHolTypes;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public Integer getNumYearsRepeat() {
        return numYearsRepeat;
    }

    public void setNumYearsRepeat(Integer numYearsRepeat) {
        this.numYearsRepeat = numYearsRepeat;
    }

    /**
     * Returns the live set; there is no setter, so callers add or remove types on it directly.
     */
    public Set<HolType> getHolTypes() {
        return holTypes;
    }
}
