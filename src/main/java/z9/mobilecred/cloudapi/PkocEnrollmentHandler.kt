/*
 * Serves three PKOC device endpoints: nonce challenge, credential enrollment and unenrollment. It
 * also bulk-deletes PKOC Creds for a set of CredHolders. Each endpoint opens a Hibernate session,
 * resolves the MobileDeviceContext from the mobileId form parameter, replies through
 * publisher.jweJson and closes the session in finally. Enroll and unenroll also parse the request
 * through decryptAndParseJson and check an ECDSA signature over a tagged canonical string with the
 * public key from the request. Only after that do they consume the nonce that challenge stored
 * under the same unsigned mobileId key, so a client must call challenge before each of them. The
 * string "PKOC_" plus the public key's hex is the keyIdentifier that ties the EncryptionKey, its
 * EncryptionKeyRef and the Cred together, and both re-enrollment and unenrollment find their
 * records through it.
 */
package z9.mobilecred.cloudapi

import io.javalin.http.Context

import java.math.BigInteger
import java.security.SecureRandom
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
import z9.license.LicenseFacade
import z9.mobilecred.cloudapi.MobileCredCloudApiPublisher.MobileDeviceContext
import z9.mobilecred.cloudapi.data.EnrollPkocCredentialRequest
import z9.mobilecred.cloudapi.data.EnrollPkocCredentialResult
import z9.mobilecred.cloudapi.data.PkocChallengeResult
import z9.mobilecred.cloudapi.data.UnenrollPkocCredentialRequest
import z9.mobilecred.cloudapi.data.UnenrollPkocCredentialResult
import z9.om.cred.CardPin
import z9.om.cred.Cred
import z9.om.cred.CredTechnology
import z9.om.cred.CredTemplate
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.datalayout.basic.BasicDataLayout
import z9.om.cred.encryptionkeys.EncryptionKey
import z9.om.credholder.CredHolder
import z9.om.dev.DevPlatform
import z9.om.evt.EvtCode
import z9.util.NullSafe
import z9.webserver.BadRequestException
import z9.webserver.ForbiddenException
import z9.webserver.HttpStatusCodeException
import z9.xml.AccountRef
import z9.xml.CredHolderRef
import z9.xml.CredRef
import z9.xml.EncryptionKeyRef
import z9.xml.EncryptionKeyRefRef

/**
 * Prefix of PKOC keyIdentifiers; it equals the literal "PKOC_" that enroll and unenroll put before
 * the public key's hex, and stored keys are matched on the whole string.
 */
const val ENCRYPTION_KEY_IDENTIFIER_PREFIX_PKOC = "PKOC_"

/**
 * Shared SecureRandom visible across the module; challengeLicensed draws 16 bytes from it for each
 * challenge.
 */
internal val secureRandom = SecureRandom()
/**
 * Leading tag of the signed enrollment string; because unenrollment uses a different tag, a
 * signature made for enroll cannot verify as an unenroll request with the same key and nonce, or
 * the other way round.
 */
internal const val PKOC_ENROLLMENT_SIGNATURE_PREFIX = "PKOC-ENROLL|"
internal const val PKOC_UNENROLLMENT_SIGNATURE_PREFIX = "PKOC-UNENROLL|"
/**
 * Lifetime in seconds passed to PkocChallengeStore.put as ttlSeconds for each nonce, giving the
 * client five minutes between the challenge and its signed request.
 */
internal const val PKOC_CHALLENGE_TTL_SECONDS = 300

/**
 * MCA-side PKOC enrollment endpoints. PKOC credentials are bound to a
 * [CredHolder]; the JWE wrapper provides channel confidentiality, while the
 * PKOC-specific authentication is the ECDSA signature over
 * `"PKOC-ENROLL|" + mobileId + "|" + pkocPublicKeyBase64 + "|" + nonce`
 * (or `"PKOC-UNENROLL|..."` for revocation), verified against the PKOC
 * public key embedded in the request, combined with a single-use nonce from
 * [PkocChallengeStore].
 *
 * The CredHolder is the one linked to the MobileDevice; multi-CredHolder
 * scenarios are rejected up front.
 *
 *  - `challenge`: mints 16 random bytes (hex), stores them in
 *    [PkocChallengeStore] with a 300 s TTL and returns the nonce over JWE.
 *  - `enroll`: client sends `{pkocPublicKey (B64), signature (B64 of raw R||S), nonce}`;
 *    the handler verifies the signature, consumes the nonce, looks up the
 *    single PKOC [CredTemplate] of the account (64/75/128 bits), extracts the
 *    credential number from the public key, and saves
 *    `EncryptionKey(keyIdentifier="PKOC_" + pubHex)`, a matching
 *    `EncryptionKeyRef` and a PKOC `Cred`. Idempotent on re-enrollment of the
 *    same public key for the same CredHolder.
 *  - `unenroll`: same request shape, with the signature covering
 *    `"PKOC-UNENROLL|" + mobileId + "|" + pkocPublicKey + "|" + nonce`.
 *    On a valid signature and nonce, looks up the matching `EncryptionKey`
 *    by `keyIdentifier` and deletes the `Cred` referencing it together with
 *    its `EncryptionKeyRef` and `EncryptionKey`.
 */
class PkocEnrollmentHandler(
    private val publisher: MobileCredCloudApiPublisher,
    private val challengeStore: PkocChallengeStore,
) {
    /**
     * Issues a nonce. A missing mobileId is a 400, and an unlicensed platform-wide PKOC check is a
     * 403, before the work passes to challengeLicensed. HTTP status exceptions are logged at warn
     * and rethrown unchanged; any other exception is logged with its stack at error and rethrown.
     * The session is closed in finally on every path.
     */
    fun challenge(ctx: Context) {
        val m = logger
        // Stays empty until the device context loads, so a failure inside loadMobileDeviceContext
        // is logged without a device prefix.
        var logPrefix = ""
        val mobileIdStr = ctx.formParam("mobileId") ?: throw BadRequestException("Missing form parameter: mobileId")
        if (m.isDebugEnabled) m.debug("post: ${ctx.path()}")
        val session = publisher.dbFacadeRef.openSession()
        try {
            val mdc = publisher.loadMobileDeviceContext(mobileIdStr, session, "pkocChallenge")
            logPrefix = mdc.logPrefix
            // This licence check has no account; enroll checks a second time against the
            // CredHolder's account once that holder is known.
            if (!LicenseFacade.checkDevPlatform(DevPlatform.PKOC)) {
                m.warn("${logPrefix}pkocChallenge: PKOC not licensed")
                throw ForbiddenException("PKOC is not licensed")
            }
            challengeLicensed(ctx, mdc, logPrefix)
        } catch (e: HttpStatusCodeException) {
            m.warn("${logPrefix}pkocChallenge: $e")
            throw e
        } catch (e: Exception) {
            m.error("${logPrefix}pkocChallenge: $e", e)
            throw e
        } finally {
            publisher.dbFacadeRef.closeSession(session)
        }
    }

    /** The challenge after the licence check of [challenge]. */
    internal fun challengeLicensed(ctx: Context, mdc: MobileDeviceContext, logPrefix: String) {
        val m = logger
        // 16 random bytes encode to a 32-character lowercase hex nonce, the string that enroll and
        // unenroll later pass as req.nonce to verifyAndConsume.
        val nonceBytes = ByteArray(16).also { secureRandom.nextBytes(it) }
        val nonce = Hex.encodeHexString(nonceBytes)
        // The store key is the mobileId rendered as an unsigned decimal, so a negative id is
        // printed as its unsigned value. Enroll and unenroll build the identical form for
        // verifyAndConsume, so both sides must change together or no nonce will match.
        challengeStore.put(
            mobileIdStr = mdc.mobileId.toULong().toString(),
            nonceHex = nonce,
            ttlSeconds = PKOC_CHALLENGE_TTL_SECONDS
        )
        m.info("${logPrefix}pkocChallenge: issued nonce (TTL 300s)")
        // The nonce goes back to the device through publisher.jweJson with the device context, not
        // as plain form data.
        publisher.jweJson(PkocChallengeResult(nonce), ctx, mdc, "pkocChallenge")
    }


    /**
     * Enrolls a PKOC public key for the device's single CredHolder. The key and signature are
     * decoded and checked first, and the nonce is consumed only after the signature verifies, so a
     * malformed or forged request never spends a nonce. A later CredHolder or licence failure
     * still leaves the nonce consumed, so a retry needs a fresh challenge.
     */
    fun enroll(ctx: Context) {
        val m = logger
        var logPrefix = ""
        val mobileIdStr = ctx.formParam("mobileId") ?: throw BadRequestException("Missing form parameter: mobileId")
        val jweContent = ctx.formParam("jweContent") ?: throw BadRequestException("Missing form parameter: jweContent")
        if (m.isDebugEnabled) m.debug("post: ${ctx.path()}")
        val session = publisher.dbFacadeRef.openSession()
        try {
            val mdc = publisher.loadMobileDeviceContext(mobileIdStr, session, "enrollPkocCredential")
            logPrefix = mdc.logPrefix
            val req = publisher.decryptAndParseJson(
                mdc, jweContent, "enrollPkocCredential", EnrollPkocCredentialRequest::class.java
            )
            // Logs only the length of the key text, not the key itself.
            m.info("${logPrefix}enrollPkocCredential: pkocPublicKey.length=${req.pkocPublicKey.length}")
            // Any decoding failure becomes a 400 that carries the exception text.
            val ecPubKey = try {
                publisher.jweCrypto.decodePublicKeyFromBase64(req.pkocPublicKey)
            } catch (e: Exception) {
                throw BadRequestException("Invalid pkocPublicKey: $e")
            }
            val sigBytes = try {
                Base64().decode(req.signature)!!
            } catch (e: Exception) {
                throw BadRequestException("Invalid base-64 signature: $e")
            }
            // For a 256-bit curve, a raw signature is R and S as two 32-byte integers back to
            // back, 64 bytes in all; DER-encoded signatures, usually about 70 to 72 bytes, are
            // rejected here.
            if (sigBytes.size != 64) {
                throw BadRequestException("PKOC signature must be 64 bytes (raw R||S), got ${sigBytes.size}")
            }
            // The signed message uses req.pkocPublicKey exactly as sent (the base-64 text, not a
            // re-encoding) and the unsigned mobileId. For example, mobileId 42, key "AbC=" and
            // nonce "00ff" give "PKOC-ENROLL|42|AbC=|00ff", so a signature made for one device
            // fails for another.
            val canonical = "PKOC-ENROLL|${mdc.mobileId.toULong()}|${req.pkocPublicKey}|${req.nonce}"
            if (!PkocCredential.verify(canonical.toByteArray(Charsets.UTF_8), sigBytes, ecPubKey)) {
                m.warn("${logPrefix}enrollPkocCredential: PKOC signature verification failed")
                throw BadRequestException("PKOC signature did not verify")
            }
            // Uses the same unsigned-decimal key that challengeLicensed passed to put.
            val nonceConsumed = challengeStore.verifyAndConsume(mdc.mobileId.toULong().toString(), req.nonce)
            if (!nonceConsumed) {
                m.warn("${logPrefix}enrollPkocCredential: PKOC challenge nonce missing/expired/replayed")
                throw BadRequestException(
                    "PKOC challenge nonce missing, expired, or already used (call /mca/pkoc/challenge first)"
                )
            }
            // Exactly one linked CredHolder is required because the new Cred needs a single owner:
            // none is a 403, and two or more is a 403 as ambiguous.
            val credHolders = publisher.linkedCredHolders(mdc.mobileDevice, session)
            if (credHolders.isEmpty()) {
                throw ForbiddenException("No CredHolder linked to MobileDevice")
            }
            if (credHolders.size > 1) {
                m.warn("${logPrefix}enrollPkocCredential: multiple CredHolders linked: ${credHolders.size}")
                throw ForbiddenException("Multiple linked CredHolders, ambiguous")
            }
            val credHolder = credHolders.first()
            // Second licence check, this time scoped to the chosen CredHolder's account, which may
            // be null.
            if (!LicenseFacade.checkDevPlatform(DevPlatform.PKOC, credHolder.account)) {
                m.warn("${logPrefix}enrollPkocCredential: PKOC not licensed for ${credHolder.account?.let { AccountRef(it) } ?: "(no account)"}")
                throw ForbiddenException("PKOC is not licensed for this account")
            }
            // Passes the whole linked set as well as the chosen holder; enrollLicensed uses the
            // set for its ownership test on re-enrollment.
            enrollLicensed(ctx, session, mdc, ecPubKey, credHolders, credHolder, logPrefix)
        } catch (e: HttpStatusCodeException) {
            m.warn("${logPrefix}enrollPkocCredential: $e")
            throw e
        } catch (e: Exception) {
            m.error("${logPrefix}enrollPkocCredential: $e", e)
            throw e
        } finally {
            publisher.dbFacadeRef.closeSession(session)
        }
    }

    /** The enrollment after the licence check of [enroll]. */
    internal fun enrollLicensed(
        ctx: Context, session: Session, mdc: MobileDeviceContext, ecPubKey: ECPublicKey,
        credHolders: Set<CredHolder>, credHolder: CredHolder, logPrefix: String,
    ) {
        val m = logger
        // "PKOC_" plus the lowercase hex of the key's encoded form (X.509 for Java EC keys). The
        // same key always yields the same identifier, however the client's base-64 text was laid
        // out.
        val keyIdentifier = "PKOC_${Hex.encodeHexString(ecPubKey.encoded)}"
        // For re-enrollment, a Cred found for this identifier and owned by one of the linked
        // CredHolders returns its existing unid and number without writing anything. One owned by
        // anyone else, or with no CredHolder, yields 409.
        val existingPkocCred = findExistingPkocCredByKeyIdentifier(session, keyIdentifier)
        if (existingPkocCred != null) {
            if (existingPkocCred.credHolder != null && credHolders.contains(existingPkocCred.credHolder)) {
                m.info("${logPrefix}enrollPkocCredential: ${CredRef(existingPkocCred)} already enrolled for ${
                    CredHolderRef(existingPkocCred.credHolder)
                }, returning idempotent success")
                // A missing cardPin falls back to zero, which formats as all zeros, for example
                // sixteen "0" digits for a 64-bit template.
                val existingCredNum = existingPkocCred.cardPin?.credNum ?: BigInteger.ZERO
                // Uses the existing Cred's own template rather than querying the account's, so
                // that template's bit length governs the formatting.
                val existingBitLength = pkocBitLengthFromTemplate(
                    existingPkocCred.credTemplate
                        ?: throw IllegalStateException("existing PKOC ${CredRef(existingPkocCred)} has no credTemplate")
                )
                publisher.jweJson(
                    EnrollPkocCredentialResult(
                        credUnid = existingPkocCred.unid,
                        credNumHex = formatPkocCredNumHex(existingBitLength, existingCredNum)
                    ),
                    ctx, mdc, "enrollPkocCredential"
                )
                return
            }
            m.warn("${logPrefix}enrollPkocCredential: PKOC key already enrolled to a different CredHolder: ${
                existingPkocCred.credHolder?.let { CredHolderRef(it) }
            }")
            throw HttpStatusCodeException(409, "PKOC public key is already enrolled to a different credential holder")
        }
        // Template selection: PKOC technology, matched on the CredHolder's account, or on
        // templates with no account when the holder has none. Exactly one must exist; otherwise
        // the request fails with 400.
        val pkocTemplateCriteria = session.createCriteria(CredTemplate::class.java)
            .add(Restrictions.eq("cardPinTemplate.credTechnology", CredTechnology.PKOC))
        if (credHolder.account == null) {
            pkocTemplateCriteria.add(Restrictions.isNull("account"))
        } else {
            pkocTemplateCriteria.add(Restrictions.eq("account", credHolder.account))
        }
        @Suppress("UNCHECKED_CAST")
        val pkocTemplates = pkocTemplateCriteria.list() as List<CredTemplate>
        if (pkocTemplates.isEmpty()) {
            throw BadRequestException(
                "No PKOC CredTemplate seeded for ${credHolder.account?.let { AccountRef(it) } ?: "(no account)"}; " +
                    "license PKOC for the account"
            )
        }
        if (pkocTemplates.size > 1) {
            throw BadRequestException(
                "Multiple PKOC CredTemplates for ${credHolder.account?.let { AccountRef(it) } ?: "(no account)"}; " +
                    "expected exactly one"
            )
        }
        val credTemplate = pkocTemplates.first()
        // The bit length (64, 75 or 128) decides how many bits PkocCredential.extract takes from
        // the public key and how many hex digits the reply carries.
        val bitLength = pkocBitLengthFromTemplate(credTemplate)
        val credNumBytes = PkocCredential.extract(ecPubKey, bitLength)
        // Signum 1 reads the bytes as an unsigned magnitude, so a leading 0xFF byte still yields a
        // positive number.
        val credNum = BigInteger(1, credNumBytes)
        val credNumHex = formatPkocCredNumHex(bitLength, credNum)
        // The transaction begins only after every lookup and check, so a request rejected before
        // this point writes nothing.
        DbFacade.beginTransactionIfNotActive(session)
        // The key row stores the encoded public key bytes under the identifier used for later
        // lookups, with the CredHolder's account.
        val encryptionKey = EncryptionKey("PUBLIC_EC_secp256r1", 256, keyIdentifier, ecPubKey.encoded).apply {
            this.account = credHolder.account
        }
        // validateAndLog returns a count, and any positive value becomes a 400 before the row is
        // saved.
        if (publisher.dbFacadeRef.dbMgr.validateAndLog(m, encryptionKey) > 0) {
            throw BadRequestException("Validation failed for EncryptionKey")
        }
        // Save order follows the references: the EncryptionKey first, then the EncryptionKeyRef
        // built from it, then the Cred that points at that ref.
        session.save(encryptionKey)
        m.info("${logPrefix}enrollPkocCredential: saved EncryptionKey ${EncryptionKeyRef(encryptionKey)}")
        // Written fully qualified because the imported z9.xml.EncryptionKeyRef, used in log
        // messages, has the same simple name.
        val encryptionKeyRef = z9.om.cred.encryptionkeys.EncryptionKeyRef(encryptionKey).apply {
            this.account = credHolder.account
        }
        session.save(encryptionKeyRef)
        m.info("${logPrefix}enrollPkocCredential: saved EncryptionKeyRef ${EncryptionKeyRefRef(encryptionKeyRef)}")
        // The new Cred is owned by the CredHolder, enabled, allowed door privileges and carries
        // the extracted number in its CardPin; setNameAuto runs after these fields are set.
        val cred = Cred().apply {
            this.credHolder = credHolder
            this.credTemplate = credTemplate
            this.account = credHolder.account
            this.encryptionKeyRef = encryptionKeyRef
            this.allowedPrivTypes.door = true
            this.enabled = true
            val pin = CardPin().apply { this.credNum = credNum }
            this.cardPin = pin
            setNameAuto()
        }
        if (publisher.dbFacadeRef.dbMgr.validateAndLog(m, cred) > 0) {
            throw BadRequestException("Validation failed for Cred")
        }
        session.save(cred)
        m.info("${logPrefix}enrollPkocCredential: saved ${CredRef(cred)} with credNum=$credNumHex (bitLength=$bitLength)")
        // The CRED_ENROLLED event is saved in the same transaction, before the commit.
        emitCredEnrollmentEvt(session, EvtCode.CRED_ENROLLED, cred, "${logPrefix}enrollPkocCredential")
        DbFacade.flushAndCommitIfTransactionActive(session)
        // The reply is sent only after the commit returns, so the client receives a credUnid only
        // for a committed Cred.
        publisher.jweJson(
            EnrollPkocCredentialResult(credUnid = cred.unid, credNumHex = credNumHex),
            ctx, mdc, "enrollPkocCredential"
        )
    }


    /**
     * Unenrolls a PKOC key using the same decoding, 64-byte signature and nonce checks as enroll,
     * but with the unenroll tag. An unknown key, or a key that no Cred uses, replies with credUnid
     * 0 rather than an error, so a repeated unenrollment still succeeds. A Cred owned outside the
     * device's linked CredHolders is a 403.
     */
    fun unenroll(ctx: Context) {
        val m = logger
        var logPrefix = ""
        val mobileIdStr = ctx.formParam("mobileId") ?: throw BadRequestException("Missing form parameter: mobileId")
        val jweContent = ctx.formParam("jweContent") ?: throw BadRequestException("Missing form parameter: jweContent")
        if (m.isDebugEnabled) m.debug("post: ${ctx.path()}")
        val session = publisher.dbFacadeRef.openSession()
        try {
            val mdc = publisher.loadMobileDeviceContext(mobileIdStr, session, "unenrollPkocCredential")
            logPrefix = mdc.logPrefix
            val req = publisher.decryptAndParseJson(
                mdc, jweContent, "unenrollPkocCredential", UnenrollPkocCredentialRequest::class.java
            )
            val ecPubKey = try {
                publisher.jweCrypto.decodePublicKeyFromBase64(req.pkocPublicKey)
            } catch (e: Exception) {
                throw BadRequestException("Invalid pkocPublicKey: $e")
            }
            val sigBytes = try {
                Base64().decode(req.signature)!!
            } catch (e: Exception) {
                throw BadRequestException("Invalid base-64 signature: $e")
            }
            if (sigBytes.size != 64) {
                throw BadRequestException("PKOC signature must be 64 bytes (raw R||S), got ${sigBytes.size}")
            }
            // Same canonical layout as in enroll, with the PKOC-UNENROLL| tag in front.
            val canonical = "PKOC-UNENROLL|${mdc.mobileId.toULong()}|${req.pkocPublicKey}|${req.nonce}"
            if (!PkocCredential.verify(canonical.toByteArray(Charsets.UTF_8), sigBytes, ecPubKey)) {
                m.warn("${logPrefix}unenrollPkocCredential: PKOC signature verification failed")
                throw BadRequestException("PKOC signature did not verify")
            }
            if (!challengeStore.verifyAndConsume(mdc.mobileId.toULong().toString(), req.nonce)) {
                m.warn("${logPrefix}unenrollPkocCredential: PKOC challenge nonce missing/expired/replayed")
                throw BadRequestException(
                    "PKOC challenge nonce missing, expired, or already used (call /mca/pkoc/challenge first)"
                )
            }
            // Built exactly as in enrollLicensed so that the lookup matches the stored identifier.
            val keyIdentifier = "PKOC_${Hex.encodeHexString(ecPubKey.encoded)}"
            // uniqueResult returns null when no row matches and throws when several do.
            val encryptionKey = session
                .createCriteria(EncryptionKey::class.java)
                .add(Restrictions.eq("keyIdentifier", keyIdentifier))
                .uniqueResult() as EncryptionKey?
            if (encryptionKey == null) {
                m.info("${logPrefix}unenrollPkocCredential: no EncryptionKey matches the supplied PKOC public key, treating as already-revoked")
                publisher.jweJson(UnenrollPkocCredentialResult(0), ctx, mdc, "unenrollPkocCredential")
                return
            }
            // Joins each Cred to its encryptionKeyRef and filters on that ref's keyIdentifier.
            @Suppress("UNCHECKED_CAST")
            val credsByRef = session
                .createCriteria(Cred::class.java)
                .createCriteria("encryptionKeyRef")
                .add(Restrictions.eq("keyIdentifier", keyIdentifier))
                .list() as List<Cred>
            // Orphan case: the key is deleted in its own short transaction and credUnid 0 is
            // returned, just as when no key exists.
            if (credsByRef.isEmpty()) {
                // EncryptionKey exists but no Cred references it; clean up the orphan.
                m.warn("${logPrefix}unenrollPkocCredential: EncryptionKey ${EncryptionKeyRef(encryptionKey)} exists but no Cred references it; cleaning up")
                DbFacade.beginTransactionIfNotActive(session)
                session.delete(encryptionKey)
                DbFacade.flushAndCommitIfTransactionActive(session)
                publisher.jweJson(UnenrollPkocCredentialResult(0), ctx, mdc, "unenrollPkocCredential")
                return
            }
            // Several Creds for one key is not an HTTP error; the plain Exception is logged at
            // error by the catch below and rethrown.
            if (credsByRef.size > 1) {
                m.error("${logPrefix}unenrollPkocCredential: ${credsByRef.size} Creds reference the same PKOC EncryptionKey; data-model anomaly")
                throw Exception("Multiple Creds reference PKOC EncryptionKey ${EncryptionKeyRef(encryptionKey)}")
            }
            val cred = credsByRef.first()
            // Verify the cred belongs to one of the CredHolders linked to this MobileDevice.
            val authorizedCredHolders = publisher.linkedCredHolders(mdc.mobileDevice, session)
            if (cred.credHolder == null || !authorizedCredHolders.contains(cred.credHolder)) {
                m.warn("${logPrefix}unenrollPkocCredential: ${CredRef(cred)} does not belong to a CredHolder linked to this MobileDevice")
                throw ForbiddenException("Cred does not belong to this MobileDevice")
            }
            DbFacade.beginTransactionIfNotActive(session)
            // The event is saved before the deletion, while the Cred and its CredHolder are still
            // present for EvtBuilder.credAndCredHolder.
            emitCredEnrollmentEvt(session, EvtCode.CRED_UNENROLLED, cred, "${logPrefix}unenrollPkocCredential")
            deletePkocCredAndKey(session, cred, encryptionKey, "${logPrefix}unenrollPkocCredential")
            DbFacade.flushAndCommitIfTransactionActive(session)
            // cred.unid is read from the in-memory object after deletion and tells the client
            // which Cred was removed.
            publisher.jweJson(UnenrollPkocCredentialResult(cred.unid), ctx, mdc, "unenrollPkocCredential")
        } catch (e: HttpStatusCodeException) {
            m.warn("${logPrefix}unenrollPkocCredential: $e")
            throw e
        } catch (e: Exception) {
            m.error("${logPrefix}unenrollPkocCredential: $e", e)
            throw e
        } finally {
            publisher.dbFacadeRef.closeSession(session)
        }
    }


    /**
     * Deletes all PKOC [Cred]s of the given CredHolders, together with their
     * `EncryptionKeyRef` and (for DB-stored keys) `EncryptionKey`, emitting a
     * CRED_UNENROLLED Evt for each.
     */
    fun deletePkocCredsForCredHolders(session: Session, credHolders: Set<CredHolder>, logPrefix: String) {
        // Empty input returns at once, which also keeps an empty IN list out of the query.
        if (credHolders.isEmpty()) {
            return
        }
        // Selects Creds owned by any of the given CredHolders whose template, reached through the
        // alias tpl, has PKOC credential technology.
        @Suppress("UNCHECKED_CAST")
        val pkocCreds = session
            .createCriteria(Cred::class.java)
            .add(Restrictions.`in`("credHolder", credHolders))
            .createAlias("credTemplate", "tpl")
            .add(Restrictions.eq("tpl.cardPinTemplate.credTechnology", CredTechnology.PKOC))
            .list() as List<Cred>
        // No transaction is begun or committed here; the caller's session and transaction decide
        // when these events and deletions are written.
        for (cred in pkocCreds) {
            val encryptionKeyRef = cred.encryptionKeyRef
            // The EncryptionKey is loaded only for refs whose keystoreIdentifier is "DB", and
            // NullSafe.equals handles a null identifier. For other keystores only the Cred and its
            // ref are deleted.
            val encryptionKey =
                if (encryptionKeyRef != null && NullSafe.equals(encryptionKeyRef.keystoreIdentifier, "DB"))
                    publisher.dbFacadeRef.loadEncryptionKey(session, encryptionKeyRef)
                else null
            emitCredEnrollmentEvt(session, EvtCode.CRED_UNENROLLED, cred, "${logPrefix}deletePkocCredsForCredHolders")
            deletePkocCredAndKey(session, cred, encryptionKey, "${logPrefix}deletePkocCredsForCredHolders")
        }
    }

    // =====================================================================
    // Helpers
    // =====================================================================


    /**
     * Saves a CRED_ENROLLED / CRED_UNENROLLED Evt for [cred] via [DbFacade.saveEvt].
     */
    private fun emitCredEnrollmentEvt(session: Session, evtCode: EvtCode, cred: Cred, logPrefix: String) {
        // The dev and node references come from the publisher's values shared by all handlers, and
        // credAndCredHolder fills both the Cred and its CredHolder from the one Cred.
        val evtBuilder = EvtBuilder()
            .evtCode(evtCode)
            .evtDevRef(publisher.evtDevRefForHandlers)
            .evtNodeRef(publisher.evtNodeRefForHandlers)
            .credAndCredHolder(cred)
        publisher.dbFacadeRef.saveEvt(logPrefix, session, evtBuilder)
    }


    /**
     * Looks up the PKOC bit length (64/75/128) from the
     * [CredTemplate]'s cardPinTemplate dataLayout ([BasicDataLayout])
     * → [BinaryFormat] min/max bits.
     */
    private fun pkocBitLengthFromTemplate(credTemplate: CredTemplate): Int {
        // Walks from the template to cardPinTemplate, then BasicDataLayout, then BinaryFormat; any
        // missing link or wrong type is a 400 naming the template's unid.
        val ctp = credTemplate.cardPinTemplate
            ?: throw BadRequestException("PKOC CredTemplate ${credTemplate.unid} has no cardPinTemplate")
        val layout = ctp.dataLayout as? BasicDataLayout
            ?: throw BadRequestException("PKOC CredTemplate ${credTemplate.unid} dataLayout is not a BasicDataLayout")
        val fmt = layout.dataFormat as? BinaryFormat
            ?: throw BadRequestException("PKOC CredTemplate ${credTemplate.unid} dataFormat is not a BinaryFormat")
        val minBits = fmt.minBits
        val maxBits = fmt.maxBits
        // A fixed width is required: minBits 75 with maxBits 75 returns 75, a range of 64 to 128
        // fails here, and 26 to 26 fails the next check.
        if (minBits != maxBits) {
            throw BadRequestException("PKOC BinaryFormat must have minBits == maxBits (got ${minBits}..$maxBits)")
        }
        if (minBits != 64 && minBits != 75 && minBits != 128) {
            throw BadRequestException("PKOC bit length must be 64, 75, or 128 (got $minBits)")
        }
        return minBits
    }


    /**
     * Formats credNum as uppercase hex, left-padded to the whole nibbles of bitLength. (75 + 3) /
     * 4 = 19 digits, so 0xABC becomes 0000000000000000ABC; 64 bits gives 16 digits and 128 bits
     * gives 32. padStart leaves a value that is already longer unchanged.
     */
    private fun formatPkocCredNumHex(bitLength: Int, credNum: BigInteger): String {
        val lowerHex = credNum.toString(16)
        val upperHex = lowerHex.uppercase(Locale.ROOT)
        val nibbles = (bitLength + 3) / 4
        return upperHex.padStart(nibbles, '0')
    }


    /**
     * Looks up an existing PKOC [Cred] by `EncryptionKey.keyIdentifier`,
     * which is the PKOC public-key fingerprint
     * (`"PKOC_" + lowercase-hex(ecPub.encoded)`). Returns `null` if no match
     * exists. Fails loudly on more than one match (data-integrity anomaly).
     */
    private fun findExistingPkocCredByKeyIdentifier(session: Session, keyIdentifier: String): Cred? {
        // Filters on the keyIdentifier of each Cred's joined encryptionKeyRef, the same join that
        // unenroll uses.
        val results = session
            .createCriteria(Cred::class.java)
            .createCriteria("encryptionKeyRef")
            .add(Restrictions.eq("keyIdentifier", keyIdentifier))
            .list()
        @Suppress("UNCHECKED_CAST")
        val creds = results as List<Cred>
        // Two or more matches throw IllegalStateException, which enroll's catch logs at error and
        // rethrows as a non-HTTP failure.
        if (creds.size > 1) {
            logger.error("findExistingPkocCredByKeyIdentifier: ${creds.size} Creds reference the same PKOC keyIdentifier=$keyIdentifier")
            throw IllegalStateException("Multiple Creds reference the same PKOC keyIdentifier")
        }
        return creds.firstOrNull()
    }


    /**
     * Deletes [cred] + its linked PKOC `EncryptionKeyRef` + `EncryptionKey`
     * (Cred owns the EncryptionKeyRef reference, so it is severed first).
     */
    private fun deletePkocCredAndKey(
        session: Session,
        cred: Cred,
        encryptionKey: EncryptionKey?,
        logPrefix: String,
    ) {
        // The ref is captured before it is cleared so that it can still be deleted afterwards.
        val encryptionKeyRef = cred.encryptionKeyRef
        cred.encryptionKeyRef = null
        session.update(cred)  // sever the FK so delete cred doesn't restrict on it
        // The Cred goes first, then the EncryptionKeyRef, then the EncryptionKey the ref was built
        // from. A null key, as in the non-DB case of deletePkocCredsForCredHolders, leaves only
        // the first two deletes.
        session.delete(cred)
        if (encryptionKeyRef != null) {
            session.delete(encryptionKeyRef)
        }
        if (encryptionKey != null) {
            session.delete(encryptionKey)
        }
        // Logged once all three deletes have been handed to the session, which writes them at its
        // next flush.
        logger.info("$logPrefix: deleted ${CredRef(cred)} (PKOC)")
    }
}
