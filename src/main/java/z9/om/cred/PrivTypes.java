/*
 * Embeddable flags on a Cred that say which privilege kinds it allows, stored in prefixed columns
 * of the cred table.
 */
package z9.om.cred;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/** Kinds of privilege a credential may be used for. */
@Embeddable
public class PrivTypes {

    /**
     * The explicit column name maps the flag to allowedPrivTypes_door; null, true and false are
     * distinct values.
     */
    @Column(name = "allowedPrivTypes_door")
    private Boolean door;

    public Boolean getDoor() {
        return door;
    }

    public void setDoor(Boolean door) {
        this.door = door;
    }
}
