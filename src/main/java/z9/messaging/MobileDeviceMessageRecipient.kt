package z9.messaging

import z9.om.mobile.MobileDevice

/**
 * A message recipient reached through a mobile device: its phone number and language, and the
 * rebranding code (null for none) the message is meant for.
 */
class MobileDeviceMessageRecipient(val mobileDevice: MobileDevice, val rebrandingCode: Int?)
