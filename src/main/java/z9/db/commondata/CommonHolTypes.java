/*
 * Builds the eight common holiday types, numbered from one in both name and tag. Each call returns
 * a new, unsaved HolType.
 */
package z9.db.commondata;

import z9.om.sched.HolType;

/** The eight common holiday types, told apart by their tag. */
public final class CommonHolTypes {
    public static final int NUM_TYPES = 8;

    private CommonHolTypes() {
    }

    /** Holiday type i (0 to 7), tagged "TYPE_" + (i + 1). */
    public static HolType TYPE(int i) {
        // TYPE(0) gives name "Type 1" and tag "TYPE_1", and TYPE(7) gives "Type 8" and "TYPE_8".
        // TYPE(8) or TYPE(-1) throws.
        if (i < 0 || i >= NUM_TYPES) {
            throw new IllegalArgumentException("HolType index out of range: " + i);
        }
        HolType holType = new HolType();
        holType.setName("Type " + (i + 1));
        holType.setTag("TYPE_" + (i + 1));
        return holType;
    }
}
