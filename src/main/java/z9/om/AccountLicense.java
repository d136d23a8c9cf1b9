package z9.om;

/** The licence content in force for one account. */
public class AccountLicense {
}
