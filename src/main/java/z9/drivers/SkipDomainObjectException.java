/*
 * A checked exception for a domain object that is to be left out quietly.
 * UnconvertableDomainObjectException, by contrast, is for an object that belongs but cannot be
 * converted.
 */
package z9.drivers;

/**
 * A domain object that does not belong in what is being built (for example a disabled cred in a
 * door's cred list) and is left out without complaint.
 */
public class SkipDomainObjectException extends Exception {

    private static final long serialVersionUID = 1L;

    public SkipDomainObjectException(String message) {
        super(message);
    }

    public SkipDomainObjectException(String message, Throwable cause) {
        super(message, cause);
    }
}
