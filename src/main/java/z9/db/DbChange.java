/*
 * Immutable record of one committed row change, built by DbFacade.fireDbChange with the entity's
 * real class rather than a proxy class, and with its id.
 */
package z9.db;

/** One committed insert, update or delete of an entity, handed to the listeners after the commit. */
public class DbChange {
    private final DbChangeOp op;
    private final Class<?> clazz;
    /**
     * Null when the entity's id is not an Integer.
     */
    private final Integer unid;

    public DbChange(DbChangeOp op, Class<?> clazz, Integer unid) {
        this.op = op;
        this.clazz = clazz;
        this.unid = unid;
    }

    public DbChangeOp getOp() {
        return op;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public Integer getUnid() {
        return unid;
    }

    @Override
    public String toString() {
        return "DbChange[" + op + " " + clazz.getSimpleName() + " unid=" + unid + "]";
    }
}
