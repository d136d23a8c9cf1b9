/*
 * Joins a prefix and a name into a generated door's default name.
 */
package z9.db.importexport.demodata;

/** Builds the default names of generated doors. */
public final class DoorNamer {

    private DoorNamer() {
    }

    /** The name made of prefix followed by name, e.g. "Main " and "Door 1" give "Main Door 1". */
    public static String buildDoorName(String prefix, String name) {
        // No separator is added, so a prefix without a trailing space runs into the name: "Main"
        // and "Door 1" give "MainDoor 1".
        return prefix + name;
    }
}
