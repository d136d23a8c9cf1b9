/*
 * Test helper that runs a block in its own session and transaction. If the block throws, nothing
 * is committed and the session is still closed.
 */
package z9.db

import org.hibernate.Session

/** Runs block in a session with a transaction, committed when block returns. */
fun <T> DbFacade.tx(block: (Session) -> T): T {
    val session = openSession()
    try {
        DbFacade.beginTransactionIfNotActive(session)
        val result = block(session)
        DbFacade.flushAndCommitIfTransactionActive(session)
        return result
    } finally {
        closeSession(session)
    }
}
