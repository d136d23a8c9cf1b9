/*
 * Holds constant property-name tokens, grouped by entity in nested classes, so criteria code can
 * refer to a persistent property through a constant instead of a string literal. Each token's
 * toString returns the bare name, so a token can be used wherever a property string is expected.
 */
package z9.om;

/** Names of persistent properties, for building criteria. */
public final class ObjPropertyAuto {

    /**
     * Private constructor: only the nested constants are meant to be used, never an instance.
     */
    private ObjPropertyAuto() {
    }

    /** One persistent property. */
    public static final class ObjProperty {

        public final String propertyName;

        /**
         * Package-private, so only code in this package can create new tokens.
         */
        ObjProperty(String propertyName) {
            this.propertyName = propertyName;
        }

        /**
         * Returns the raw name, so DataLayout.priority concatenated into a string yields priority.
         */
        @Override
        public String toString() {
            return propertyName;
        }
    }

    public static final class Controller {
        public static final ObjProperty devMod = new ObjProperty("devMod");
    }

    public static final class CredTemplate {
        public static final ObjProperty unid = new ObjProperty("unid");
    }

    /**
     * These strings match the priority and unid fields of the DataLayout entity; renaming those
     * fields requires changing these strings as well.
     */
    public static final class DataLayout {
        public static final ObjProperty priority = new ObjProperty("priority");
        public static final ObjProperty unid = new ObjProperty("unid");
    }

    public static final class Door {
        public static final ObjProperty devMod = new ObjProperty("devMod");
    }

    public static final class HolType {
        public static final ObjProperty unid = new ObjProperty("unid");
    }

    public static final class MobileDevice {
        public static final ObjProperty mobileId = new ObjProperty("mobileId");
        public static final ObjProperty phoneNumber = new ObjProperty("phoneNumber");
    }

    public static final class Sched {
        public static final ObjProperty unid = new ObjProperty("unid");
    }
}
