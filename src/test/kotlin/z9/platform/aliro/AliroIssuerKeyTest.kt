/*
 * Checks that AliroIssuerKey.findOrBootstrapIssuerKey creates an issuer key pair once per account,
 * and for the null account, then returns the same pair on later calls. Each step runs in its own
 * transaction against a fresh H2 database in a temporary directory. The row count at the end shows
 * the repeat calls stored nothing new.
 */
package z9.platform.aliro

import java.nio.file.Path
import z9.db.tx
import org.hibernate.Session
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import z9.db.DbFacade
import z9.om.Account
import z9.om.cred.encryptionkeys.EncryptionKey

class AliroIssuerKeyTest {

    @TempDir
    lateinit var dir: Path

    /**
     * Each call opens its own transaction, so the second lookup must find what the first one
     * stored rather than anything held in memory.
     */
    private fun <T> inTx(db: DbFacade, work: (Session) -> T): T = db.tx(work)

    @Test
    fun keyIsCreatedOnceAndFoundAgain() {
        val db = DbFacade("jdbc:h2:" + dir.resolve("db").toAbsolutePath())
        try {
            val account = inTx(db) { s -> Account().also { it.name = "a1"; s.save(it) } }

            val first = inTx(db) { s -> AliroIssuerKey.findOrBootstrapIssuerKey(s, account) }
            // The account is fetched again in the new session, since the first instance came from
            // a transaction that has ended.
            val second = inTx(db) { s -> AliroIssuerKey.findOrBootstrapIssuerKey(s, s.get(Account::class.java, account.unid)) }
            assertArrayEquals(first.public.encoded, second.public.encoded)
            assertArrayEquals(first.private.encoded, second.private.encoded)

            // The null account has a key of its own, also kept.
            val noAccount = inTx(db) { s -> AliroIssuerKey.findOrBootstrapIssuerKey(s, null) }
            assertFalse(noAccount.public.encoded.contentEquals(first.public.encoded))
            assertArrayEquals(noAccount.public.encoded, inTx(db) { s -> AliroIssuerKey.findOrBootstrapIssuerKey(s, null) }.public.encoded)

            // Two rows (private and public) per account, no more after the repeat calls.
            val rows = inTx(db) { s -> s.createQuery("from EncryptionKey", EncryptionKey::class.java).list() }
            // Two keys (account "a1" and null) at two rows each gives 4.
            assertEquals(4, rows.size)
        } finally {
            db.close()
        }
    }
}
