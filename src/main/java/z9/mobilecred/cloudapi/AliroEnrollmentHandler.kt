/*
 * Serves the mobile endpoints that let a device register and remove an Aliro credential, plus a
 * bulk teardown for callers that manage their own session. A device first calls challenge to get a
 * single-use nonce, which the AliroChallengeStore keeps under its mobileId. Enroll and unenroll
 * then decrypt a JWE request, check a 64-byte signature over a prefixed string that contains that
 * nonce, and consume the nonce. Enroll either rebuilds the access document for a Cred already
 * bound to the same public key, or creates an EncryptionKey, EncryptionKeyRef and Cred in one
 * transaction and builds a new document. Unenroll and the bulk teardown save an unenrollment event
 * and then delete the Cred with its key material. Each endpoint opens and closes its own Hibernate
 * session and answers through the publisher's JWE encoding.
 */
package z9.mobilecred.cloudapi

import io.javalin.http.Context

import java.math.BigInteger
import java.security.interfaces.ECPublicKey
import java.util.Locale

import kotlin.text.Charsets

import org.apache.commons.codec.binary.Base64
import org.apache.commons.codec.binary.Hex
import org.hibernate.Session
import org.hibernate.criterion.Restrictions

import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.drivers.pkoc.PkocCredential
import z9.mobilecred.cloudapi.data.AliroChallengeResult
import z9.mobilecred.cloudapi.data.EnrollAliroCredentialRequest
import z9.mobilecred.cloudapi.data.EnrollAliroCredentialResult
import z9.mobilecred.cloudapi.data.UnenrollAliroCredentialRequest
import z9.mobilecred.cloudapi.data.UnenrollAliroCredentialResult
import z9.om.Account
import z9.om.cred.CardPin
import z9.om.cred.Cred
import z9.om.cred.CredTechnology
import z9.om.cred.CredTemplate
import z9.om.cred.encryptionkeys.EncryptionKey
import z9.om.credholder.CredHolder
import z9.om.dev.DevPlatform
import z9.om.evt.EvtCode
import z9.om.mobile.MobileDevice
import z9.platform.aliro.AliroIssuerKey
import z9.platform.aliro.Domain2Aliro
import z9.util.NullSafe
import z9.webserver.BadRequestException
import z9.webserver.ForbiddenException
import z9.webserver.HttpStatusCodeException
import z9.xml.AccountRef
import z9.xml.CredHolderRef
import z9.xml.CredRef
import z9.xml.EncryptionKeyRef
import z9.xml.EncryptionKeyRefRef

// Prefix used to construct the encryption key identifier for an Aliro-enrolled card.
const val ENCRYPTION_KEY_IDENTIFIER_PREFIX_ALIRO = "ALIRO_"

// Prefixes for the signed data of an enrollment and an unenrollment.
private const val ALIRO_ENROLLMENT_SIGNATURE_PREFIX = "ALIRO-ENROLL|"
private const val ALIRO_UNENROLLMENT_SIGNATURE_PREFIX = "ALIRO-UNENROLL|"

// TTL for a pending enrollment challenge, in seconds.
private const val ALIRO_CHALLENGE_TTL_SECONDS = 300

/**
 * Per-credential endpoints for Aliro enrollment (challenge, enroll,
 * unenroll). Each endpoint owns its own [Session] lifecycle, loads
 * the mobile device context, gates on the Aliro license via
 * [requireAliroLicense], then does its work synchronously. JWE flow,
 * challenge replay protection, and Cred cleanup helpers all live
 * here too.
 */
class AliroEnrollmentHandler(
    private val publisher: MobileCredCloudApiPublisher,
    private val challengeStore: AliroChallengeStore
) {
    /**
     * Issues the nonce that a later enroll or unenroll must sign. The device must already be
     * linked to a CredHolder and pass the license gate, or no nonce is stored.
     */
    fun challenge(ctx: Context) {
        // Stays empty until the mobile device context loads, so a failure inside
        // loadMobileDeviceContext is logged without the device prefix.
        var logPrefix = ""
        val mobileIdStr = ctx.formParam("mobileId")
            ?: throw BadRequestException("Missing form parameter: mobileId")
        if (logger.isDebugEnabled()) logger.debug("post: " + ctx.path())
        // Opened only after the form parameter check, so a missing mobileId throws before any
        // session exists and before the finally block is entered.
        val session = publisher.dbFacadeRef.openSession()
        try {
            val mdc = publisher.loadMobileDeviceContext(mobileIdStr, session, "aliroChallenge")
            logPrefix = mdc.logPrefix
            requireAliroLicense(session, mdc.mobileDevice, logPrefix + "aliroChallenge: ")

            // CSPRNG 16-byte nonce.
            val nonceBytes = ByteArray(16)
            // The 16 random bytes become 32 lowercase hex characters. The client echoes back this
            // hex string, not the raw bytes, and verifyAndConsume compares against it.
            secureRandom.nextBytes(nonceBytes)
            val nonceHex = Hex.encodeHexString(nonceBytes)

            // Stored under the mobileId string with a 300-second lifetime. Enroll and unenroll
            // look it up with the same key, so a nonce issued to one device cannot be consumed by
            // another.
            challengeStore.put(
                mdc.mobileId.toString(),
                nonceHex,
                ALIRO_CHALLENGE_TTL_SECONDS
            )
            logger.info(
                logPrefix + "aliroChallenge: issued nonce (TTL 300s)"
            )
            // The nonce goes back inside a JWE response built from the device context, not as
            // plain JSON.
            publisher.jweJson(AliroChallengeResult(nonceHex), ctx, mdc, "aliroChallenge")
        } catch (e: HttpStatusCodeException) {
            // HttpStatusCodeException and its subclasses (BadRequest, Forbidden and the explicit
            // 409) are expected client errors, so they are logged at warn without a stack trace;
            // anything else is logged with its stack. Both kinds are rethrown so the web layer
            // produces the response.
            logger.warn(logPrefix + "aliroChallenge: " + e)
            throw e
        } catch (e: Exception) {
            logger.error(logPrefix + "aliroChallenge: " + e, e)
            throw e
        } finally {
            // Runs on every path once the session is open, including the early returns in enroll
            // and unenroll.
            publisher.dbFacadeRef.closeSession(session)
        }
    }

    // -----------------------------------------------------------------
    // Issues a new BLE_ALIRO Cred from the Aliro CredTemplate of the
    // linked CredHolder's account.
    // -----------------------------------------------------------------

    fun enroll(ctx: Context) {
        // Checks run in a fixed order: form parameters, device context, license, decryption, key
        // decoding, signature length, signature, nonce and CredHolder resolution. Each of them
        // throws before anything is written to the database.
        var logPrefix = ""
        val mobileIdStr = ctx.formParam("mobileId")
            ?: throw BadRequestException("Missing form parameter: mobileId")
        val jweContent = ctx.formParam("jweContent")
            ?: throw BadRequestException("Missing form parameter: jweContent")
        if (logger.isDebugEnabled()) logger.debug("post: " + ctx.path())
        val session = publisher.dbFacadeRef.openSession()
        try {
            val mdc = publisher.loadMobileDeviceContext(mobileIdStr, session, "enrollAliroCredential")
            logPrefix = mdc.logPrefix
            requireAliroLicense(session, mdc.mobileDevice, logPrefix + "enrollAliroCredential: ")
            // Decrypts jweContent using the device context and maps the JSON onto
            // EnrollAliroCredentialRequest, which supplies aliroPublicKey, signature and nonce.
            val req = publisher.decryptAndParseJson(
                mdc, jweContent, "enrollAliroCredential",
                EnrollAliroCredentialRequest::class.java
            )
            logger.info(logPrefix + "enrollAliroCredential: aliroPublicKey.length=" + req.aliroPublicKey.length)

            // Decode the Aliro public key.
            val aliroPub: ECPublicKey
            try {
                // Any decoding failure, whatever its type, is rewrapped so the client gets a 400
                // rather than an unexpected server error.
                aliroPub = publisher.jweCrypto.decodePublicKeyFromBase64(req.aliroPublicKey)
            } catch (e: Exception) {
                throw BadRequestException("Invalid aliroPublicKey: " + e)
            }
            val sig: ByteArray
            try {
                sig = Base64().decode(req.signature)
            } catch (e: Exception) {
                throw BadRequestException("Invalid base-64 signature: " + e)
            }
            // Aliro signatures are fixed 64-byte raw R||S (32 + 32).
            // Reject anything else before verifying.
            if (sig.size != 64) {
                throw BadRequestException("Aliro signature must be 64 bytes (raw R||S), got " + sig.size)
            }
            // For mobileId 42 and nonce "ab12" the signed text is "ALIRO-ENROLL|42|<aliroPublicKey
            // as sent>|ab12" in UTF-8. Including the mobileId ties the signature to this device,
            // and using the request's own key text means the client must sign exactly the encoding
            // it sends.
            val aliroSignedData = (
                "ALIRO-ENROLL|" + mdc.mobileId.toString() + "|"
                    + req.aliroPublicKey + "|" + req.nonce
                ).toByteArray(Charsets.UTF_8)
            // The signature is checked before the nonce is consumed, so a request with a bad
            // signature leaves the pending nonce in the store for a valid retry.
            if (!PkocCredential.verify(aliroSignedData, sig, aliroPub)) {
                logger.warn(logPrefix + "enrollAliroCredential: Aliro signature verification failed")
                throw BadRequestException("Aliro signature did not verify")
            }

            // Nonce check — defends against captured-enrol replay. Nonce
            // single-use; on mismatch (missing/expired/replayed) the
            // mobile must call /mca/aliro/challenge first.
            if (!challengeStore.verifyAndConsume(mdc.mobileId.toString(), req.nonce)) {
                logger.warn(logPrefix + "enrollAliroCredential: Aliro challenge nonce missing/expired/replayed")
                throw BadRequestException(
                    "Aliro challenge nonce missing, expired, or already used (call /mca/aliro/challenge first)"
                )
            }

            // Resolve the linked CredHolder.
            val credHolders = publisher.linkedCredHolders(mdc.mobileDevice, session)
            if (credHolders.isEmpty()) throw ForbiddenException("No CredHolder linked to MobileDevice")
            // Exactly one holder is required, because the new Cred, its key rows and its template
            // are all tied to that holder's account.
            if (credHolders.size > 1) {
                logger.warn(logPrefix + "enrollAliroCredential: multiple CredHolders linked: " + credHolders.size)
                throw ForbiddenException("Multiple linked CredHolders, ambiguous")
            }
            val credHolder = credHolders.iterator().next()

            // Idempotency lookup keyed on the deterministic keyIdentifier.
            val keyIdentifier = "ALIRO_" + Hex.encodeHexString(aliroPub.getEncoded())
            // keyIdentifier is "ALIRO_" plus the lowercase hex of the key's SPKI encoding from
            // getEncoded. The same public key therefore always gives the same identifier, and a
            // repeated enroll finds the earlier Cred.
            val existingCred = findExistingAliroCredByKeyIdentifier(session, keyIdentifier)
            if (existingCred != null) {
                // A Cred bound to this key with no holder, or with a holder not linked to this
                // device, is answered with 409. Because credHolders holds exactly one entry here,
                // the match has to be that single holder.
                if (existingCred.getCredHolder() == null
                    || !credHolders.contains(existingCred.getCredHolder())
                ) {
                    logger.warn(
                        logPrefix + "enrollAliroCredential: Aliro key already enrolled to a different CredHolder: "
                            + if (existingCred.getCredHolder() == null
                        ) null
                        else CredHolderRef(existingCred.getCredHolder())
                    )
                    throw HttpStatusCodeException(
                        409,
                        "Aliro public key is already enrolled to a different credential holder"
                    )
                }
                logger.info(
                    logPrefix + "enrollAliroCredential: " + CredRef(existingCred)
                        + " already enrolled for " + CredHolderRef(existingCred.getCredHolder())
                        + ", returning idempotent success"
                )
                // A missing CardPin or credNum falls back to zero, so the response still carries a
                // 16-character hex number.
                val existingCardPin = existingCred.getCardPin()
                val existingCredNum = if (existingCardPin != null && existingCardPin.getCredNum() != null) existingCardPin.getCredNum() else BigInteger.ZERO
                // The hex is uppercased and left-padded to 16 characters, so credNum 0xAB gives
                // "00000000000000AB".
                val existingCredNumHex = existingCredNum.toString(16).uppercase(Locale.ROOT).padStart(16, '0')
                // Rebuild the access document from the current model
                // (no stored artifact).
                // Open a short tx for the bootstrap (idempotent path).
                DbFacade.beginTransactionIfNotActive(session)
                // The issuer key for the Cred's account may be created here on first use, which is
                // why even this repeat path opens and commits a transaction.
                val existingIssuerKey = AliroIssuerKey.findOrBootstrapIssuerKey(
                    session, existingCred.getAccount()
                )
                DbFacade.flushAndCommitIfTransactionActive(session)
                val existingWindow = Domain2Aliro.computeValidityWindow(existingCred)
                // The accessDataId is the credNum as 8 big-endian bytes and the device key is
                // passed as its SPKI encoding. These are the same inputs the new-enrollment path
                // uses, so both paths build the document the same way.
                val existingAccessDoc = Domain2Aliro.buildFlavor2(
                    existingCred, credNumToAccessDataId(existingCredNum),
                    aliroPub.getEncoded(), existingIssuerKey,
                    existingWindow.signedAt,
                    existingWindow.validFrom,
                    existingWindow.validUntil
                )
                publisher.jweJson(
                    EnrollAliroCredentialResult(
                        existingCred.getUnid(),
                        existingCredNumHex,
                        Base64().encodeToString(existingAccessDoc.docBytes)
                    ),
                    ctx, mdc, "enrollAliroCredential"
                )
                // Returns before the template lookup, so a repeat enroll creates no rows and saves
                // no event.
                return
            }

            // Select exactly one Aliro CredTemplate for the resolved
            // CredHolder.
            val aliroTemplates = session.createCriteria(CredTemplate::class.java)
                .add(Restrictions.eq("cardPinTemplate.credTechnology", CredTechnology.BLE_ALIRO))
            // A holder without an account matches only templates whose account is null; otherwise
            // it matches only its own account's templates.
            if (credHolder.getAccount() == null) {
                aliroTemplates.add(Restrictions.isNull("account"))
            } else {
                aliroTemplates.add(Restrictions.eq("account", credHolder.getAccount()))
            }
            // Zero matches and several matches are both rejected with 400, so credTemplate is
            // always the single matching row.
            val aliroTplList = aliroTemplates.list() as MutableList<CredTemplate>
            if (aliroTplList.isEmpty()) {
                throw BadRequestException(
                    "No Aliro CredTemplate seeded for "
                        + (if (credHolder.getAccount() == null) "(no account)"
                    else AccountRef(credHolder.getAccount()))
                        + "; license Aliro for the account"
                )
            }
            if (aliroTplList.size > 1) {
                throw BadRequestException(
                    "Multiple Aliro CredTemplates for "
                        + (if (credHolder.getAccount() == null) "(no account)"
                    else AccountRef(credHolder.getAccount()))
                        + "; expected exactly one"
                )
            }
            val credTemplate = aliroTplList.iterator().next()

            // Derive the 64-bit card number from the Aliro public key.
            val aliroPublicKeyBytes = aliroPub.getEncoded()
            // Derived from the same SPKI bytes that form keyIdentifier, so a given key always
            // yields the same card number.
            val credNum = AliroCardNumber.fromPublicKeySpki(aliroPublicKeyBytes)
            val credNumHex = credNum.toString(16).uppercase(Locale.ROOT).padStart(16, '0')

            // The whole create-EncryptionKey + create-EncryptionKeyRef
            // + Cred.create + issuer key bootstrap sequence runs
            // inside one transaction.
            DbFacade.beginTransactionIfNotActive(session)
            // Write the client-supplied public key as PUBLIC_EC_secp256r1.
            // Private half lives on the mobile.
            val encKey = EncryptionKey(
                "PUBLIC_EC_secp256r1", 256, keyIdentifier, aliroPublicKeyBytes
            )
            // The key, its ref and the Cred all take the holder's account, which is null for an
            // accountless holder.
            encKey.setAccount(credHolder.getAccount())
            // validateAndLog returns a count of problems. Any nonzero count aborts with 400 before
            // the row is saved.
            if (publisher.dbFacadeRef.dbMgr.validateAndLog(logger, encKey) > 0) {
                throw BadRequestException("Validation failed for EncryptionKey")
            }
            session.save(encKey)
            logger.info(logPrefix + "enrollAliroCredential: saved EncryptionKey " + EncryptionKeyRef(encKey))

            // Written fully qualified because the imported EncryptionKeyRef is the z9.xml log
            // reference. This is the persisted entity that the Cred points to.
            val encKeyRef = z9.om.cred.encryptionkeys.EncryptionKeyRef(encKey)
            encKeyRef.setAccount(credHolder.getAccount())
            session.save(encKeyRef)
            logger.info(logPrefix + "enrollAliroCredential: saved EncryptionKeyRef " + EncryptionKeyRefRef(encKeyRef))

            val cred = Cred()
            cred.credHolder = credHolder
            cred.credTemplate = credTemplate
            cred.account = credHolder.getAccount()
            cred.encryptionKeyRef = encKeyRef
            // DOOR privilege only.
            cred.allowedPrivTypes.setDoor(true)
            cred.setEnabled(true)
            // The CardPin carries the derived credNum, which the repeat path later reads back for
            // its response.
            val aliroCardPin = CardPin()
            aliroCardPin.credNum = credNum
            cred.cardPin = aliroCardPin
            cred.setNameAuto()
            if (publisher.dbFacadeRef.dbMgr.validateAndLog(logger, cred) > 0) {
                throw BadRequestException("Validation failed for Cred")
            }
            session.save(cred)
            logger.info(
                logPrefix + "enrollAliroCredential: saved " + CredRef(cred)
                    + " with credNum=" + credNumHex
            )
            // The CRED_ENROLLED event is saved in the same transaction as the Cred, so it is
            // committed only together with it.
            emitCredEnrollmentEvt(
                session, EvtCode.CRED_ENROLLED, cred, logPrefix + "enrollAliroCredential"
            )

            // Issuer key bootstrap rides the same tx.
            val issuerKey = AliroIssuerKey.findOrBootstrapIssuerKey(session, credHolder.getAccount())

            // The commit happens before the document is built. If building or encrypting the
            // response then fails, the Cred stays enrolled, and a retry with a new nonce and the
            // same key takes the repeat path.
            DbFacade.flushAndCommitIfTransactionActive(session)

            // build the wire artifact from the freshly-enrolled cred + bootstrapped issuer key.
            val window = Domain2Aliro.computeValidityWindow(cred)
            // Uses the in-memory Cred and issuer key from this request rather than reloading them
            // after the commit.
            val accessDoc = Domain2Aliro.buildFlavor2(
                cred, credNumToAccessDataId(credNum), aliroPublicKeyBytes,
                issuerKey, window.signedAt, window.validFrom, window.validUntil
            )
            publisher.jweJson(
                EnrollAliroCredentialResult(
                    cred.getUnid(),
                    credNumHex,
                    Base64().encodeToString(accessDoc.docBytes)
                ),
                ctx, mdc, "enrollAliroCredential"
            )
        } catch (e: HttpStatusCodeException) {
            logger.warn(logPrefix + "enrollAliroCredential: " + e)
            throw e
        } catch (e: Exception) {
            logger.error(logPrefix + "enrollAliroCredential: " + e, e)
            throw e
        } finally {
            publisher.dbFacadeRef.closeSession(session)
        }
    }

    // -----------------------------------------------------------------
    // mobile proves possession of the enrolled Aliro private key by
    // signing "ALIRO-UNENROLL|<mobileId>|<aliroPublicKey>|<nonce>".
    // This revokes only the Cred bound to the supplied Aliro public
    // key, rather than the entire credential holder's material.
    // -----------------------------------------------------------------

    fun unenroll(ctx: Context) {
        // Validation mirrors enroll, but the signed text starts with "ALIRO-UNENROLL|". An enroll
        // signature therefore cannot be replayed here, even though both share the same nonce
        // store.
        var logPrefix = ""
        val mobileIdStr = ctx.formParam("mobileId")
            ?: throw BadRequestException("Missing form parameter: mobileId")
        val jweContent = ctx.formParam("jweContent")
            ?: throw BadRequestException("Missing form parameter: jweContent")
        if (logger.isDebugEnabled()) logger.debug("post: " + ctx.path())
        val session = publisher.dbFacadeRef.openSession()
        try {
            val mdc = publisher.loadMobileDeviceContext(mobileIdStr, session, "unenrollAliroCredential")
            logPrefix = mdc.logPrefix
            requireAliroLicense(session, mdc.mobileDevice, logPrefix + "unenrollAliroCredential: ")
            val req = publisher.decryptAndParseJson(
                mdc, jweContent, "unenrollAliroCredential",
                UnenrollAliroCredentialRequest::class.java
            )

            val aliroPub: ECPublicKey
            try {
                aliroPub = publisher.jweCrypto.decodePublicKeyFromBase64(req.aliroPublicKey)
            } catch (e: Exception) {
                throw BadRequestException("Invalid aliroPublicKey: " + e)
            }
            val sig: ByteArray
            try {
                sig = Base64().decode(req.signature)
            } catch (e: Exception) {
                throw BadRequestException("Invalid base-64 signature: " + e)
            }
            if (sig.size != 64) {
                throw BadRequestException("Aliro signature must be 64 bytes (raw R||S), got " + sig.size)
            }
            val aliroSignedData = (
                "ALIRO-UNENROLL|" + mdc.mobileId.toString() + "|"
                    + req.aliroPublicKey + "|" + req.nonce
                ).toByteArray(Charsets.UTF_8)
            // As in enroll, the signature is verified first and the nonce is consumed only after
            // it passes.
            if (!PkocCredential.verify(aliroSignedData, sig, aliroPub)) {
                logger.warn(logPrefix + "unenrollAliroCredential: Aliro signature verification failed")
                throw BadRequestException("Aliro signature did not verify")
            }
            if (!challengeStore.verifyAndConsume(mdc.mobileId.toString(), req.nonce)) {
                logger.warn(logPrefix + "unenrollAliroCredential: Aliro challenge nonce missing/expired/replayed")
                throw BadRequestException(
                    "Aliro challenge nonce missing, expired, or already used (call /mca/aliro/challenge first)"
                )
            }

            // Uses the same identifier derivation as enroll, so only keys stored by enroll are
            // found.
            val keyIdentifier = "ALIRO_" + Hex.encodeHexString(aliroPub.getEncoded())
            // uniqueResult raises a Hibernate exception if more than one EncryptionKey has this
            // identifier.
            val encryptionKey = session.createCriteria(EncryptionKey::class.java)
                .add(Restrictions.eq("keyIdentifier", keyIdentifier))
                .uniqueResult() as EncryptionKey?
            if (encryptionKey == null) {
                logger.info(
                    logPrefix + "unenrollAliroCredential: no EncryptionKey matches the supplied Aliro public key, treating as already-revoked"
                )
                // A key that is not stored is answered as success with unid 0, so repeating an
                // unenroll that already succeeded is not an error.
                publisher.jweJson(
                    UnenrollAliroCredentialResult(0),
                    ctx, mdc, "unenrollAliroCredential"
                )
                return
            }

            // Finds Creds through their EncryptionKeyRef's keyIdentifier, the same join that
            // findExistingAliroCredByKeyIdentifier uses.
            val creds = session.createCriteria(Cred::class.java)
                .createCriteria("encryptionKeyRef")
                .add(Restrictions.eq("keyIdentifier", keyIdentifier))
                .list() as MutableList<Cred>
            // An EncryptionKey that no Cred references is deleted in its own transaction and
            // reported like the not-found case, with unid 0.
            if (creds.isEmpty()) {
                logger.warn(
                    logPrefix + "unenrollAliroCredential: EncryptionKey " + EncryptionKeyRef(encryptionKey)
                        + " exists but no Cred references it; cleaning up"
                )
                DbFacade.beginTransactionIfNotActive(session)
                session.delete(encryptionKey)
                DbFacade.flushAndCommitIfTransactionActive(session)
                publisher.jweJson(
                    UnenrollAliroCredentialResult(0),
                    ctx, mdc, "unenrollAliroCredential"
                )
                return
            }
            if (creds.size > 1) {
                logger.error(
                    logPrefix + "unenrollAliroCredential: " + creds.size
                        + " Creds reference the same Aliro EncryptionKey; data-model anomaly"
                )
                // A plain Exception rather than an HttpStatusCodeException, so it is logged at
                // error with a stack trace.
                throw Exception("Multiple Creds reference Aliro EncryptionKey " + EncryptionKeyRef(encryptionKey))
            }
            val cred = creds.iterator().next()

            val credHolders = publisher.linkedCredHolders(mdc.mobileDevice, session)
            // Ownership is checked against every holder linked to the device, whereas enroll
            // requires exactly one linked holder.
            if (cred.getCredHolder() == null || !credHolders.contains(cred.getCredHolder())) {
                logger.warn(
                    logPrefix + "unenrollAliroCredential: " + CredRef(cred)
                        + " does not belong to a CredHolder linked to this MobileDevice"
                )
                throw ForbiddenException("Cred does not belong to this MobileDevice")
            }

            DbFacade.beginTransactionIfNotActive(session)
            // The event is built from the Cred and its holder before the deletion is queued, and
            // both are committed in one transaction.
            emitCredEnrollmentEvt(
                session, EvtCode.CRED_UNENROLLED, cred, logPrefix + "unenrollAliroCredential"
            )
            // Passes the EncryptionKey found by identifier, so the ref and the key row are both
            // removed along with the Cred.
            deleteAliroCredAndKey(
                session, cred, encryptionKey, logPrefix + "unenrollAliroCredential"
            )
            DbFacade.flushAndCommitIfTransactionActive(session)
            // The unid is read from the in-memory Cred object after the commit.
            publisher.jweJson(
                UnenrollAliroCredentialResult(cred.getUnid()),
                ctx, mdc, "unenrollAliroCredential"
            )
        } catch (e: HttpStatusCodeException) {
            logger.warn(logPrefix + "unenrollAliroCredential: " + e)
            throw e
        } catch (e: Exception) {
            logger.error(logPrefix + "unenrollAliroCredential: " + e, e)
            throw e
        } finally {
            publisher.dbFacadeRef.closeSession(session)
        }
    }

    /**
     * Tears down every BLE_ALIRO Cred persisted under the given
     * CredHolders, together with its key material. The caller owns
     * the transaction lifecycle and the [Session].
     */
    fun deleteAliroCredsForCredHolders(
        session: Session, credHolders: Set<CredHolder>, logPrefix: String
    ) {
        // Returns without querying when no holders are given.
        if (credHolders.isEmpty()) return
        // The alias lets the query filter on the template's nested CardPin technology, selecting
        // only the BLE_ALIRO Creds of the given holders.
        val aliroCreds = session.createCriteria(Cred::class.java)
            .add(Restrictions.`in`("credHolder", credHolders))
            .createAlias("credTemplate", "tpl")
            .add(Restrictions.eq("tpl.cardPinTemplate.credTechnology", CredTechnology.BLE_ALIRO))
            .list() as MutableList<Cred>
        for (cred in aliroCreds) {
            // Resolve the paired EncryptionKey before the Cred is deleted.
            val encKeyRef = cred.encryptionKeyRef
            // Only a ref whose keystoreIdentifier is "DB" has its EncryptionKey loaded and later
            // deleted. For any other keystore, or a missing ref, encKey is null and only the Cred
            // and ref rows go.
            val encKey = if (encKeyRef != null && NullSafe.equals(encKeyRef.keystoreIdentifier, "DB"))
                publisher.dbFacadeRef.loadEncryptionKey(session, encKeyRef)
            else
                null
            emitCredEnrollmentEvt(
                session, EvtCode.CRED_UNENROLLED, cred, logPrefix + "deleteAliroCredsForCredHolders"
            )
            deleteAliroCredAndKey(session, cred, encKey, logPrefix + "deleteAliroCredsForCredHolders")
        }
    }

    /**
     * Builds an event from the code, the publisher's handler device and node references, and the
     * Cred with its holder, then saves it in the caller's session. It neither begins nor commits a
     * transaction.
     */
    private fun emitCredEnrollmentEvt(
        session: Session, evtCode: EvtCode, cred: Cred, logPrefix: String
    ) {
        val eb = EvtBuilder()
            .evtCode(evtCode)
            .evtDevRef(publisher.evtDevRefForHandlers)
            .evtNodeRef(publisher.evtNodeRefForHandlers)
            .credAndCredHolder(cred)
        publisher.dbFacadeRef.saveEvt(logPrefix, session, eb)
    }

    /**
     * Find an already-persisted Cred whose EncryptionKeyRef
     * keyIdentifier matches the given value. Returns the unique match,
     * null if none; throws if more than one Cred matches.
     */
    private fun findExistingAliroCredByKeyIdentifier(
        session: Session, keyIdentifier: String
    ): Cred? {
        // Joins each Cred to its EncryptionKeyRef and filters on the ref's keyIdentifier.
        val creds = session.createCriteria(Cred::class.java)
            .createCriteria("encryptionKeyRef")
            .add(Restrictions.eq("keyIdentifier", keyIdentifier))
            .list() as MutableList<Cred>
        // An IllegalStateException rather than an HTTP exception, so enroll logs it at error with
        // a stack trace.
        if (creds.size > 1) {
            logger.error(
                "findExistingAliroCredByKeyIdentifier: " + creds.size
                    + " Creds reference the same Aliro keyIdentifier=" + keyIdentifier
            )
            throw IllegalStateException("Multiple Creds reference the same Aliro keyIdentifier")
        }
        return if (creds.isEmpty()) null else creds.iterator().next()
    }

    // Aliro license gate. At least one Account on the linked
    // CredHolders must be licensed for DevPlatform.ALIRO.
    private fun requireAliroLicense(session: Session, mobileDevice: MobileDevice, logPrefix: String) {
        // Fetches the linked holders on its own, so every endpoint queries them again after this
        // gate.
        val credHolders = publisher.linkedCredHolders(mobileDevice, session)
        if (credHolders.isEmpty()) throw ForbiddenException("No CredHolder linked to MobileDevice")
        // The set removes duplicates: three holders on two accounts lead to two license lookups.
        val accountsSeen = HashSet<Account>()
        for (ch in credHolders) {
            if (ch.getAccount() != null) accountsSeen.add(ch.getAccount())
        }
        if (accountsSeen.isEmpty()) {
            // Accountless CredHolders are the dev/test fixture case;
            // there's nothing to gate against.
            logger.warn(
                logPrefix + "requireAliroLicense: no Account on any linked CredHolder; allowing without license check (dev/test fixture)"
            )
            return
        }
        var licensedCount = 0
        for (acct in accountsSeen) {
            // One licensed account is enough: with account A unlicensed and account B licensed,
            // licensedCount is 1 and the gate passes.
            if (publisher.accountLicensedForPlatform(acct, DevPlatform.ALIRO)) licensedCount++
        }
        if (licensedCount == 0) {
            logger.warn(
                logPrefix + "requireAliroLicense: " + accountsSeen.size
                    + " linked Account(s), none licensed for " + DevPlatform.ALIRO
            )
            throw ForbiddenException("No linked Account is licensed for " + DevPlatform.ALIRO)
        }
    }

    /**
     * Project a credNum BigInteger onto the 8-byte big-endian
     * accessDataId of the access document.
     * `BigInteger.toByteArray` produces a sign-aware encoding (a
     * leading 0x00 byte appears when the high bit of the most-
     * significant byte is set) — strip the leading 0x00 if present,
     * then left-pad to 8 bytes if shorter. Values that need more
     * than 8 bytes cannot occur for a 64-bit credNum derived by
     * [AliroCardNumber], so that check is a safety net rather than an
     * expected branch.
     */
    private fun credNumToAccessDataId(credNum: BigInteger): ByteArray {
        // Two examples: 0x1234 gives the bytes 12 34, which are padded to 00 00 00 00 00 00 12 34.
        // 0x8000000000000000 gives 9 bytes starting with 00, which are stripped to 80 00 00 00 00
        // 00 00 00.
        val raw = credNum.toByteArray()
        // Strip a single leading 0x00 sign byte.
        val unsigned: ByteArray = if (raw.size == 9 && raw.get(0).toInt() == 0) raw.copyOfRange(1, 9) else raw
        if (unsigned.size == 8) return unsigned
        if (unsigned.size > 8) {
            throw IllegalStateException(
                "credNum exceeds 64 bits (" + unsigned.size + " bytes); "
                    + "AliroCardNumber.fromPublicKeySpki should have truncated to 8"
            )
        }
        val out = ByteArray(8)
        // Copies into the tail of out, so the leading bytes stay zero and big-endian order is
        // kept.
        System.arraycopy(unsigned, 0, out, 8 - unsigned.size, unsigned.size)
        return out
    }

    /**
     * Tear down a BLE_ALIRO Cred + its EncryptionKeyRef + its
     * EncryptionKey. The Cred's reference to the EncryptionKeyRef is
     * cleared before the deletes. The caller is responsible for the
     * enclosing transaction.
     */
    private fun deleteAliroCredAndKey(
        session: Session, cred: Cred, encKey: EncryptionKey?, logPrefix: String
    ) {
        // Takes the ref before the field is cleared, since afterwards the Cred no longer leads to
        // it.
        val encKeyRef = cred.encryptionKeyRef
        cred.encryptionKeyRef = null
        // The cleared reference is written with update before the Cred is deleted. The deletes
        // then run Cred first, then the ref it pointed to, then the key the ref was built from.
        session.update(cred)
        session.delete(cred)
        if (encKeyRef != null) session.delete(encKeyRef)
        if (encKey != null) session.delete(encKey)
        // Logged once the deletes are queued in the session; they reach the database when the
        // caller flushes or commits.
        logger.info(logPrefix + ": deleted " + CredRef(cred) + " (Aliro)")
    }
}
