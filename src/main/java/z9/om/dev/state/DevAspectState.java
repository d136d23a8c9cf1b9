/*
 * Persistent latest value of one device aspect, keyed by device unid and aspect. A unique
 * constraint allows at most one row per pair, so an update must change the existing row instead of
 * inserting another. The value is kept as text whatever the aspect's type, and changed records
 * when it was set.
 */
package z9.om.dev.state;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

/** The latest value of one aspect of one device's state. */
@Entity
@Table(name = "devAspectState", uniqueConstraints = @UniqueConstraint(columnNames = {"devUnid", "devAspect"}))
public class DevAspectState {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;

    // A plain id column, not a relation, so deleting a device does not cascade to these rows.
    private Integer devUnid;

    @Enumerated(EnumType.STRING)
    private DevAspect devAspect;

    @Column(name = "aspectValue", length = 1024)
    private String value;

    @Temporal(TemporalType.TIMESTAMP)
    private Date changed;

    public Integer getUnid() {
        return unid;
    }

    public Integer getDevUnid() {
        return devUnid;
    }

    public void setDevUnid(Integer devUnid) {
        this.devUnid = devUnid;
    }

    public DevAspect getDevAspect() {
        return devAspect;
    }

    public void setDevAspect(DevAspect devAspect) {
        this.devAspect = devAspect;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Date getChanged() {
        return changed;
    }

    public void setChanged(Date changed) {
        this.changed = changed;
    }
}
