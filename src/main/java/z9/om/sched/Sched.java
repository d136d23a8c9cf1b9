/*
 * Stores an account's schedule, which owns its elements and keeps a map from level numbers to what
 * each level means. Elements sit in an unordered list whose lifecycle the schedule controls, and
 * each one points back through SchedElement.sched. Level mappings are embedded values in
 * sched_levelMapping keyed by schedLevel, and an element's level selects its entry.
 */
package z9.om.sched;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapKeyColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import z9.om.Account;
import z9.om.AccountLinked;

/** A weekly schedule made of elements. A multi-level schedule gives each element a level. */
@Entity
@Table(name = "sched")
public class Sched implements AccountLinked {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;

    private String name;

    @ManyToOne
    private Account account;

    /**
     * Boxed, so it can be null; check for null before unboxing it.
     */
    private Boolean multiLevel;

    /**
     * Each entry is one row of sched_levelMapping holding the level number and that level's door
     * mode type. Putting a new value for an existing key replaces that row.
     */
    @ElementCollection
    @CollectionTable(name = "sched_levelMapping", joinColumns = @JoinColumn(name = "sched_unid"))
    @MapKeyColumn(name = "schedLevel")
    private Map<Integer, SchedLevel> levelMappings = new HashMap<>();

    /**
     * Saving or deleting the schedule does the same to its elements, and an element removed from
     * this list is deleted. SchedElement.sched is the owning side, so set it on every element you
     * add.
     */
    @OneToMany(mappedBy = "sched", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<SchedElement> elements = new ArrayList<>();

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

    @Override
    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public Boolean getMultiLevel() {
        return multiLevel;
    }

    public void setMultiLevel(Boolean multiLevel) {
        this.multiLevel = multiLevel;
    }

    /** Level number to its meaning. */
    public Map<Integer, SchedLevel> getLevelMappings() {
        return levelMappings;
    }

    /** Unordered; see DbFacade.getSortedElements. */
    public List<SchedElement> getElements() {
        return elements;
    }
}
