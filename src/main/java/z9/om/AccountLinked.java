/*
 * Declares the one accessor that account-owned entities in this model implement.
 */
package z9.om;

/** An object that belongs to an account (or to none, when getAccount is null). */
public interface AccountLinked {

    Account getAccount();
}
