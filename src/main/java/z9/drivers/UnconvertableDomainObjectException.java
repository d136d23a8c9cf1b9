/*
 * A checked exception for a domain object that belongs in the result but has no device form.
 * SchedHardwareSupport throws it for a schedule with an enabled custom cycle. With the cause-only
 * constructor, the message is the cause's toString.
 */
package z9.drivers;

/**
 * A domain object that belongs in what is being built but cannot be converted to the device's
 * form (missing or unsupported data).
 */
public class UnconvertableDomainObjectException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnconvertableDomainObjectException(String message) {
        super(message);
    }

    public UnconvertableDomainObjectException(Throwable cause) {
        super(cause);
    }
}
