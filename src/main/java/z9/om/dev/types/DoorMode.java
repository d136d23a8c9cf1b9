/*
 * Persists a named door mode with a database-generated key and a door mode type, read and written
 * only through its getters and setters.
 */
package z9.om.dev.types;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/** A named door mode, such as a door's default mode. */
@Entity
@Table(name = "doorMode")
public class DoorMode {

    /**
     * Assigned by the database's identity column on insert, so it stays null until the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;

    private String name;

    /**
     * Stored as the enum constant's name, so renaming a DoorModeType constant orphans existing
     * rows, while reordering the constants does not.
     */
    @Enumerated(EnumType.STRING)
    private DoorModeType doorModeType;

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

    public DoorModeType getDoorModeType() {
        return doorModeType;
    }

    public void setDoorModeType(DoorModeType doorModeType) {
        this.doorModeType = doorModeType;
    }
}
