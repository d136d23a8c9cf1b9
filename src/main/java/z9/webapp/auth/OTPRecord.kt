/*
 * Pairs a code with its expiry time and is Serializable, so a distributed cache can hold it.
 */
package z9.webapp.auth

import java.io.Serializable
import java.util.Date

/**
 * One one-time password issued for a mobileId, valid until expires.
 */
data class OTPRecord(val otp: String, val expires: Date) :
  Serializable {

  companion object {
    /**
     * Kept fixed so that serialized records can still be read after compatible class changes.
     */
    private const val serialVersionUID = 1L
  }
}
