/*
 * Finds or creates, per account, the EC P-256 key pair that signs Aliro access documents, keeping
 * each half as an EncryptionKey row in the caller's Hibernate session. findOrBootstrapIssuerKey
 * looks up both rows through findKey and decodes them. When either row is missing, it generates a
 * pair and saves two new rows. The rows share one identifier and one account and differ only by
 * their algorithm text.
 */
package z9.platform.aliro

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

import org.apache.logging.log4j.Logger
import org.hibernate.Session
import org.hibernate.criterion.Order
import org.hibernate.criterion.Restrictions

import z9.om.Account
import z9.om.cred.encryptionkeys.EncryptionKey
import z9.util.UnobfuscatedLoggerFactory
import z9.xml.AccountRef

/**
 * The issuer key pair that signs Aliro access documents: one EC P-256 pair per account (and one for
 * the null account), kept in the database as two EncryptionKey rows under the keyIdentifier
 * [ISSUER_KEY_IDENTIFIER]: the private key (PKCS#8) and the public key (X.509 SubjectPublicKeyInfo).
 */
object AliroIssuerKey {

    private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(AliroIssuerKey::class.java, "z9.platform.aliro", "AliroIssuerKey")

    // Not hex, so it never equals an enrolled cred's "ALIRO_" + hex(public key) identifier.
    const val ISSUER_KEY_IDENTIFIER = "ALIRO_ISSUER"
    /**
     * These algorithm strings tell the private row from the public row, since both carry the same
     * identifier and account.
     */
    const val PRIVATE_KEY_ALGORITHM = "PRIVATE_EC_secp256r1"
    const val PUBLIC_KEY_ALGORITHM = "PUBLIC_EC_secp256r1"

    /**
     * The issuer key pair of account (null: the null account's). The first call for an account
     * generates the pair and saves it in session; the caller owns the transaction. Later calls load
     * the saved pair.
     */
    @JvmStatic
    fun findOrBootstrapIssuerKey(session: Session, account: Account?): KeyPair {
        val privateRow = findKey(session, account, PRIVATE_KEY_ALGORITHM)
        val publicRow = findKey(session, account, PUBLIC_KEY_ALGORITHM)
        // The stored pair is used only when both rows are found; otherwise a new pair is generated
        // and saved.
        if (privateRow != null && publicRow != null) {
            // The stored bytes are the encodings that getEncoded produced when the pair was saved,
            // so X509EncodedKeySpec and PKCS8EncodedKeySpec read them back.
            val keyFactory = KeyFactory.getInstance("EC")
            return KeyPair(
                keyFactory.generatePublic(X509EncodedKeySpec(publicRow.bytes)),
                keyFactory.generatePrivate(PKCS8EncodedKeySpec(privateRow.bytes))
            )
        }

        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(ECGenParameterSpec("secp256r1"))
        val keyPair = generator.generateKeyPair()
        // 256 is the key size in bits of a P-256 key.
        for (row in listOf(
            EncryptionKey(PRIVATE_KEY_ALGORITHM, 256, ISSUER_KEY_IDENTIFIER, keyPair.private.encoded),
            EncryptionKey(PUBLIC_KEY_ALGORITHM, 256, ISSUER_KEY_IDENTIFIER, keyPair.public.encoded)
        )) {
            // Set before saving so the rows match findKey's account filter, including the isNull
            // case for a null account.
            row.account = account
            session.save(row)
        }
        logger.info("findOrBootstrapIssuerKey: created the Aliro issuer key for "
            + (if (account == null) "(no account)" else AccountRef(account)))
        return keyPair
    }

    private fun findKey(session: Session, account: Account?, algorithm: String): EncryptionKey? {
        // Identifier and algorithm narrow the rows to one half of a key, and the account filter
        // follows; because at most one row is fetched, uniqueResult does not fail on duplicates.
        val criteria = session.createCriteria(EncryptionKey::class.java)
            .add(Restrictions.eq("keyIdentifier", ISSUER_KEY_IDENTIFIER))
            .add(Restrictions.eq("algorithm", algorithm))
        // A null account is matched with isNull because SQL equality never matches NULL.
        if (account == null) {
            criteria.add(Restrictions.isNull("account"))
        } else {
            criteria.add(Restrictions.eq("account", account))
        }
        // The oldest row wins should two first uses have raced.
        return criteria.addOrder(Order.asc("unid")).setMaxResults(1).uniqueResult() as EncryptionKey?
    }
}
