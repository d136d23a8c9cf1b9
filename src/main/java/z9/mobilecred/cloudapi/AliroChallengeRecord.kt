package z9.mobilecred.cloudapi

import java.io.Serializable
import java.util.Date

/**
 * Pending enrollment challenge for a given mobile id.
 */
data class AliroChallengeRecord(
  val nonceHex: String,
  val expires: Date
) : Serializable {
  companion object {
    /**
     * Fixed so records already held in the shared cache still deserialize after compatible class
     * changes.
     */
    private const val serialVersionUID = 1L
  }
}
