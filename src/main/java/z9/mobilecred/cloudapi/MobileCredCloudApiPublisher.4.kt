package z9.mobilecred.cloudapi

import io.javalin.Javalin
import io.javalin.http.Context
import org.hibernate.Session
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.diagnostics.HealthCheckHandler
import z9.messaging.CredHolderMessage
import z9.messaging.CredHolderMessagingException
import z9.messaging.CredHolderMessagingMgr
import z9.messaging.CredHolderMessagingResult
import z9.messaging.MobileDeviceMessageRecipient
import z9.obfuscation.Obfuscate
import z9.om.mobile.MobileDevice
import z9.presentation.SoftwareVersion
import z9.webapp.auth.OTPMgr
import z9.webapp.auth.OTPRecord
import z9.webserver.BadRequestException
import z9.webserver.HttpStatusCodeException
import z9.webserver.ServiceUnavailableException

@Obfuscate
class MobileCredCloudApiPublisher : DriverBase() {

    private var javalin: Javalin? = null

    private lateinit var otpMgr: OTPMgr

    private lateinit var credHolderMessagingMgr: CredHolderMessagingMgr

    private var executor: RoundRobinScheduledExecutorService? = null

    private lateinit var healthCheckHandler: HealthCheckHandler

    class Empty

    override fun stop() {
        javalin?.stop()
        executor?.shutdownNow()
    }

    override fun join(millis: Int) {
        executor?.join(millis)
    }

    override fun getThreads(): List<Thread>? {
        return executor?.allThreads
    }

    private fun handleGetHealthCheck(ctx: Context) {
        ctx.status(healthCheckHandler.handleGetHealthCheck(logger))
    }

    private fun preRegisterMobileDevice(ctx: Context) {
        val logPrefix = ""
        val mobileIdStr = ctx.formParam("mobileId") ?: throw BadRequestException("Missing form parameter: mobileId")
        val phoneNumber = ctx.formParam("phoneNumber") ?: throw BadRequestException("Missing form parameter: phoneNumber")
        if (phoneNumber.isBlank()) {
            throw BadRequestException("Invalid form parameter: phoneNumber")
        }
        val language: String? = ctx.formParam("language")
        val rebrandingCode: Int? = null
        logger.info("post: ${ctx.path()}")
        if (mobileIdStr.isBlank()) {
            throw BadRequestException("Missing form parameter: mobileId")
        }
        val mobileId: ULong = try {
            mobileIdStr.toULong()
        } catch (e: Exception) {
            throw BadRequestException("Invalid form parameter: mobileId: $e")
        }
        val session = dbFacade.openSession()
        try {
            val mobileDeviceFromDb = findMobileDevice(mobileIdStr, session)
            if (mobileDeviceFromDb != null) {
                if (mobileDeviceFromDb.phoneNumber != phoneNumber) {
                    logger.warn("preRegisterMobileDevice: MobileDevice with mobileId=$mobileId already exists, but phoneNumber changed: existing=${mobileDeviceFromDb.phoneNumber} submitted=$phoneNumber, allowing")
                } else {
                    logger.warn("preRegisterMobileDevice: MobileDevice with mobileId=$mobileId already exists, phoneNumber is the same, allowing")
                }
            }
            val otpRecord = otpMgr.generateOTP(mobileIdStr)
            logger.info("preRegisterMobileDevice: OTP generated for MobileDevice with mobileId=$mobileId")
            val mobileDevice = MobileDevice()
            mobileDevice.mobileId = mobileId.toLong()
            mobileDevice.phoneNumber = phoneNumber
            mobileDevice.language = language
            try {
                sendOtp(mobileDevice, rebrandingCode, otpRecord, dbFacade, session)
            } catch (e: CredHolderMessagingException) {
                logger.warn("preRegisterMobileDevice: Unable to send OTP: $e")
                throw ServiceUnavailableException("Unable to send OTP")
            }
        } catch (e: HttpStatusCodeException) {
            logger.warn("${logPrefix}preRegisterMobileDevice: $e")
            throw e
        } catch (e: Exception) {
            logger.error("${logPrefix}preRegisterMobileDevice: $e", e)
            throw e
        } finally {
            dbFacade.closeSession(session)
        }
        ctx.json(Empty())
    }

    @Throws(CredHolderMessagingException::class)
    private fun sendOtp(mobileDevice: MobileDevice, rebrandingCode: Int?, otpRecord: OTPRecord, dbFacade: DbFacade, session: Session): CredHolderMessagingResult {
        val ss = arrayOf("mobileDevice.otp.mail.body")
        val os = arrayOf(otpRecord.otp, SoftwareVersion.PRODUCT, 15)
        val credHolderMessage = CredHolderMessage("mobileDevice.otp.sms.message", "mobileDevice.otp.mail.subject", ss, os)
        val result = credHolderMessagingMgr.sendMessage(MobileDeviceMessageRecipient(mobileDevice, rebrandingCode), credHolderMessage, dbFacade, session)
        return result
    }

}
