/*
 * Keeps one stored DoorMode for each DoorModeType in a static map. load fills the map from the
 * session's stored modes and saves a new mode for each type that has none. The accessors then read
 * the map, and both run under the class lock. CARD_ONLY returns null until load has run.
 */
package z9.db.commondata;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

import z9.om.dev.types.DoorMode;
import z9.om.dev.types.DoorModeType;

/** One stored door mode per DoorModeType, created by DbFacade when the database opens. */
public final class CommonDoorModes {
    private static final Map<DoorModeType, DoorMode> DOOR_MODES = new EnumMap<>(DoorModeType.class);

    private CommonDoorModes() {
    }

    /** Loads the common door modes, storing those that are missing. */
    @SuppressWarnings("unchecked")
    public static synchronized void load(Session session) {
        // The map is cleared first so that a reload holds only modes from the current session.
        DOOR_MODES.clear();
        for (DoorMode doorMode : (List<DoorMode>) session.createCriteria(DoorMode.class).list()) {
            if (doorMode.getDoorModeType() != null) {
                // When several stored modes share a type, the first one the query returns is kept,
                // and the query sets no order. Modes without a type are ignored.
                DOOR_MODES.putIfAbsent(doorMode.getDoorModeType(), doorMode);
            }
        }
        for (DoorModeType type : DoorModeType.values()) {
            if (!DOOR_MODES.containsKey(type)) {
                DoorMode doorMode = new DoorMode();
                // A created mode is named after the enum constant, for example CARD_ONLY, and is
                // saved in the caller's session.
                doorMode.setName(type.name());
                doorMode.setDoorModeType(type);
                session.save(doorMode);
                DOOR_MODES.put(type, doorMode);
            }
        }
    }

    public static synchronized DoorMode CARD_ONLY() {
        return DOOR_MODES.get(DoorModeType.CARD_ONLY);
    }

    /**
     * This reads no shared state, so it takes no lock; a null argument gives null.
     */
    public static DoorModeType doorModeToDoorModeType(DoorMode doorMode) {
        return doorMode == null ? null : doorMode.getDoorModeType();
    }
}
