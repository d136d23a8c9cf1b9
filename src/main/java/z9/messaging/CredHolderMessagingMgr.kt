/*
 * Turns a credential-holder message into SMS text and hands it on. sendMessage needs the device's
 * phone number and picks the locale from the device's language tag. It looks up the text by
 * smsMessageKey, fills in the message's arguments, and passes the result to the one sender this
 * manager keeps. Each failure becomes a CredHolderMessagingException; a success is logged and
 * returns an empty result.
 */
package z9.messaging

import java.io.File
import java.io.IOException
import java.text.MessageFormat
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle

import org.apache.logging.log4j.Logger
import org.hibernate.Session

import z9.config.DaemonConfig
import z9.db.DbFacade
import z9.util.UnobfuscatedLoggerFactory
import z9.webserver.rebranding.RebrandingPackageMgr

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    CredHolderMessagingMgr::class.java,
    "z9.messaging", "CredHolderMessagingMgr"
)

/**
 * Messages live in z9/messaging/messages*.properties in the main resources.
 */
private const val BUNDLE_BASE_NAME = "z9.messaging.messages"

/**
 * Builds the text of each message from the resource bundle, in the recipient's language, and
 * hands it to the SMS delivery, which writes to the outbox file named in the daemon config.
 *
 * rebrandingPackageMgr is taken as the caller passes it; the messages this program sends read no
 * part of a rebranding package (the product name comes in the message's arguments).
 */
class CredHolderMessagingMgr(
    daemonConfig: DaemonConfig,
    rebrandingPackageMgr: RebrandingPackageMgr,
) {

    private val smsSender = SmsSender(File(daemonConfig.smsOutboxFile))

    @Throws(CredHolderMessagingException::class)
    fun sendMessage(recipient: MobileDeviceMessageRecipient, message: CredHolderMessage, dbFacade: DbFacade, session: Session): CredHolderMessagingResult {
        val mobileDevice = recipient.mobileDevice
        val phoneNumber: String = mobileDevice.phoneNumber
            ?: throw CredHolderMessagingException("No phone number for mobileId=${mobileDevice.mobileId}")
        // A tag such as fr-CA looks in messages_fr_CA, then messages_fr, then the base file. A
        // null language uses Locale.ROOT and reads only the base file.
        val locale = mobileDevice.language?.let { Locale.forLanguageTag(it) } ?: Locale.ROOT
        val text = try {
            // No fallback to the JVM's default locale: a language without its own bundle gets the
            // base bundle.
            val bundle = ResourceBundle.getBundle(BUNDLE_BASE_NAME, locale,
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES))
            // Arguments fill {0}, {1} and so on by position, with numbers and dates formatted for
            // the locale. A single quote in the text starts a quoted section, so a literal quote
            // is written as two.
            MessageFormat(bundle.getString(message.smsMessageKey), locale).format(message.args)
        } catch (e: MissingResourceException) {
            throw CredHolderMessagingException("No message text for key=${message.smsMessageKey}", e)
        }
        try {
            smsSender.send(phoneNumber, text)
        } catch (e: IOException) {
            throw CredHolderMessagingException("Unable to send SMS: $e", e)
        }
        logger.info("sendMessage: ${message.smsMessageKey} sent by SMS to $phoneNumber")
        return CredHolderMessagingResult()
    }
}
