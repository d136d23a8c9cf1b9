/*
 * Enumerates presentation modes; DOUBLE is its only constant.
 */
package z9.om.cred;

/** How a credential was presented. */
public enum CredPresentation {
    DOUBLE
}
