package z9.messaging

/**
 * The outcome of one [CredHolderMessagingMgr.sendMessage] that did not throw: the message was
 * handed to its delivery.
 */
class CredHolderMessagingResult
