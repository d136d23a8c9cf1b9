/*
 * Serializable holder of a hex nonce and the Date it expires.
 */
package z9.mobilecred.cloudapi

import java.io.Serializable
import java.util.Date

data class PkocChallengeRecord(val nonceHex: String, val expires: Date) :
  Serializable {

  companion object {
    private const val serialVersionUID = 1L
  }
}
