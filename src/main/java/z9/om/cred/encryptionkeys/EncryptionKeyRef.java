/*
 * JPA entity for the encryptionKeyRef table that names a key by keystore and identifier, with its
 * algorithm and size, instead of holding its bytes. The copying constructor builds a reference to
 * an EncryptionKey row and fixes keystoreIdentifier to DB; other keystores are set through
 * setKeystoreIdentifier. Cred points to one of these through encryptionKeyRef.
 */
package z9.om.cred.encryptionkeys;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import z9.om.Account;
import z9.om.AccountLinked;

/**
 * Reference to a key: its keyIdentifier within the keystore named by keystoreIdentifier ("DB" for
 * an EncryptionKey row).
 */
@Entity
@Table(name = "encryptionKeyRef")
public class EncryptionKeyRef implements AccountLinked {

    /** keystoreIdentifier of keys kept as EncryptionKey rows. */
    private static final String DB_KEYSTORE = "DB";

    /**
     * Generated by the database on insert and null before the reference is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;

    private String algorithm;

    @Column(name = "keySize")
    private Integer size;

    private String keyIdentifier;

    /**
     * Null unless set; only the copying constructor fills it automatically.
     */
    private String keystoreIdentifier;

    @ManyToOne
    private Account account;

    /**
     * Leaves every field null, keystoreIdentifier included, for JPA or for callers that set each
     * value.
     */
    public EncryptionKeyRef() {
    }

    /** A reference to a key kept in the database: copies algorithm, size and keyIdentifier. */
    public EncryptionKeyRef(EncryptionKey encryptionKey) {
        // Reads only getters of encryptionKey, so a null argument throws NullPointerException
        // here. Its unid, bytes and account are not copied, so the new reference has no account
        // until setAccount is called.
        this.algorithm = encryptionKey.getAlgorithm();
        this.size = encryptionKey.getSize();
        this.keyIdentifier = encryptionKey.getKeyIdentifier();
        // For example, a key with algorithm AES, size 128 and identifier k1 gives a reference of
        // AES, 128, k1 in keystore DB.
        this.keystoreIdentifier = DB_KEYSTORE;
    }

    public Integer getUnid() {
        return unid;
    }

    public void setUnid(Integer unid) {
        this.unid = unid;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    /** Key size in bits. */
    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public String getKeyIdentifier() {
        return keyIdentifier;
    }

    public void setKeyIdentifier(String keyIdentifier) {
        this.keyIdentifier = keyIdentifier;
    }

    public String getKeystoreIdentifier() {
        return keystoreIdentifier;
    }

    public void setKeystoreIdentifier(String keystoreIdentifier) {
        this.keystoreIdentifier = keystoreIdentifier;
    }

    @Override
    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }
}
