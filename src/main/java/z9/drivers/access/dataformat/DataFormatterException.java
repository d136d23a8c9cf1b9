/*
 * A checked exception, so every caller of encode and decode must catch or declare it.
 */
package z9.drivers.access.dataformat;

/** Data that does not fit a data format: a missing or oversized field, a wrong length, a parity error. */
public class DataFormatterException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataFormatterException(String message) {
        super(message);
    }
}
