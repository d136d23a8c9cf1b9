package z9.messaging

/**
 * A message could not be built or handed to its delivery.
 */
class CredHolderMessagingException(message: String, cause: Throwable? = null) : Exception(message, cause)
