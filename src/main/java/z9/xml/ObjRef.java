/*
 * Base of the Ref classes, each of which passes a type label, a presence flag, a unid and a
 * display value; toString joins them into one token for a log line.
 */
package z9.xml;

/** A reference to a persistent object for log lines: its type, unid and name. */
public abstract class ObjRef {

    private final String type;

    /**
     * Kept apart from unid and name so that an object with no unid yet prints "Door[unid=null,
     * name=...]" and not "Door[null]".
     */
    private final boolean present;

    private final Integer unid;

    private final String name;

    /** present is false for a null object. */
    protected ObjRef(String type, boolean present, Integer unid, String name) {
        this.type = type;
        this.present = present;
        this.unid = unid;
        this.name = name;
    }

    /** For example "Door[unid=5, name=Front]", or "Door[null]". */
    @Override
    public String toString() {
        if (!present) {
            return type + "[null]";
        }
        return type + "[unid=" + unid + ", name=" + name + "]";
    }
}
