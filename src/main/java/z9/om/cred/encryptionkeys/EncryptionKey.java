/*
 * JPA entity for the encryptionKey table that holds raw key bytes with their algorithm, size and
 * identifier, owned by an optional account. An EncryptionKeyRef built from it copies the
 * algorithm, size and keyIdentifier and marks the keystore as DB, so the identifier is how a
 * reference finds this row. The bytes never go into the reference.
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

/** Key material kept in the database ("DB" keystore), found by its keyIdentifier. */
@Entity
@Table(name = "encryptionKey")
public class EncryptionKey implements AccountLinked {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer unid;

    private String algorithm;

    /**
     * Mapped to the keySize column, the same column name EncryptionKeyRef uses.
     */
    @Column(name = "keySize")
    private Integer size;

    private String keyIdentifier;

    /**
     * The column allows up to 8192 bytes of key material.
     */
    @Column(length = 8192)
    private byte[] bytes;

    @ManyToOne
    private Account account;

    /**
     * For JPA and for callers that set fields one by one.
     */
    public EncryptionKey() {
    }

    /**
     * Stores the byte array as given, without a copy, so later changes to the caller's array show
     * up here.
     */
    public EncryptionKey(String algorithm, Integer size, String keyIdentifier, byte[] bytes) {
        this.algorithm = algorithm;
        this.size = size;
        this.keyIdentifier = keyIdentifier;
        this.bytes = bytes;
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

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }
}
