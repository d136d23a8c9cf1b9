package z9.messaging

/**
 * A message to a credential holder, given as resource bundle keys and the arguments that fill
 * them: smsMessageKey is the text sent by SMS; mailSubjectKey and mailBodyKeys name the mail form,
 * which this program does not send.
 */
class CredHolderMessage(
    val smsMessageKey: String,
    val mailSubjectKey: String,
    val mailBodyKeys: Array<String>,
    val args: Array<out Any?>,
)
