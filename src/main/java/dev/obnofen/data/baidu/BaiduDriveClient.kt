/*
 * Calls the Baidu Netdisk xpan file API and keeps every path inside the application root by
 * passing it through http.paths. An upload runs in three steps: precreate (which first checks or
 * creates each parent directory), uploadOwnedSlice for each part the provider still needs, then
 * commit. Reads use an exact-name lookup that pages through the parent directory, a strict
 * directory pager, a lenient user-file listing, metadata, and range downloads. Deletes re-check
 * the live entry against expected facts, send one non-atomic filemanager delete, then list again
 * to confirm the entry is gone. When a response leaves the remote state in doubt, the error
 * becomes REMOTE_STATE_UNCERTAIN with remoteMutationMayHaveOccurred set.
 */
package dev.obnofen.data.baidu

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import dev.obnofen.core.backup.provider.BaiduUserFileItem
import dev.obnofen.core.backup.provider.GameArchiveLayoutV1
import dev.obnofen.core.backup.provider.RemoteArchiveObjectIdentity
import dev.obnofen.core.model.GameId
import java.net.URI
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Regex

/**
 * Treats API errno -9 as a missing path only when the error also says no remote change may have
 * happened. queryExactEntry, listDirectory and listUserFiles use this to report absence instead of
 * failing.
 */
internal fun BaiduProviderException.isMissingPath(): Boolean {
    return code == BaiduFailureCode.API_ERROR &&
        apiErrno == -9 &&
        !remoteMutationMayHaveOccurred
}

/**
 * Lowercase-only form, the form isCanonicalMd5 accepts.
 */
private val CANONICAL_MD5 = Regex("[0-9a-f]{32}")
/**
 * Accepts upper, lower or mixed case; canonicalProviderMd5 lowercases the matched value.
 */
private val PROVIDER_MD5 = Regex("[A-Fa-f0-9]{32}")
/**
 * 32 characters, all hex except the tenth, which is a letter g through v, so a tag can never also
 * match PROVIDER_MD5.
 */
private val BAIDU_CLOUD_CONTENT_TAG =
    Regex("[0-9a-f]{9}[g-v][0-9a-f]{22}")

/**
 * Lowercases a provider MD5 so it compares equal to plan part hashes (for example "AB12…" becomes
 * "ab12…"); any other shape fails as malformed.
 */
internal fun canonicalProviderMd5(value: String): String =
    if (PROVIDER_MD5.matches(value)) value.lowercase(Locale.ROOT) else fail(BaiduFailureCode.MALFORMED_RESPONSE)

/** Accepts an MD5 in either case (returned lowercased) or a Baidu cloud content tag (returned as-is). */
internal fun canonicalProviderContentTag(value: String): String {
    if (PROVIDER_MD5.matches(value)) return value.lowercase(Locale.ROOT)
    if (BAIDU_CLOUD_CONTENT_TAG.matches(value)) return value
    fail(BaiduFailureCode.MALFORMED_RESPONSE)
}

/**
 * Returns false for an uppercase MD5, even though canonicalProviderMd5 would accept that value.
 */
internal fun isCanonicalMd5(value: String): Boolean = CANONICAL_MD5.matches(value)

/**
 * Baidu Netdisk (xpan) file API client confined to the application root.
 */
class BaiduDriveClient internal constructor(
    policy: BaiduApplicationPolicy,
    transport: BaiduHttpTransport,
    tokens: BaiduTokenProvider,
    clockMillis: () -> Long = System::currentTimeMillis,
) {
    // Every request, the path policy (http.paths), the enabled switches and the clock all go
    // through this one client.
    private val http = BaiduHttpClient(policy, transport, tokens, clockMillis)
    // Each session this instance creates carries this object; requireSession compares it by
    // reference, so a session made by another client instance is rejected.
    private val sessionOwner = Any()
    // Holds (account, directory path) pairs already proven to be managed directories, so later
    // uploads skip listing them again. The set is concurrent because slices and uploads may run in
    // parallel, and nothing here ever removes an entry.
    private val verifiedManagedParents = ConcurrentHashMap.newKeySet<ManagedParentCacheKey>()

    // Built fresh on each read. Five flags follow http.enabled, while delete follows its own
    // switch, so deletes can be off while every other feature is on.
    val capability: BaiduCapability get() = BaiduCapability(
        available = http.enabled,
        upload = http.enabled,
        rangeDownload = http.enabled,
        gameArchiveDiscovery = http.enabled,
        gameArchiveVersionQuery = http.enabled,
        precheckedPathDelete = http.precheckedPathDeleteEnabled,
        reason = if (http.enabled) "reviewed-application-and-broker"
            else "application-or-broker-not-approved",
    )

    // The lease-taking overloads below call this once per operation, so every request in that
    // operation uses the same pinned credential.
    internal fun pinCredential(lease: BaiduAccessTokenLease): BaiduCredentialLease =
        http.credentialLease(lease)

    // The same clock that decides whether a cached upload endpoint can still be used.
    internal fun nowMillis(): Long = http.nowMillis()

    // Uses http.paths' rules to turn an application path back into a root-relative path.
    fun relativePath(applicationPath: String): String = http.paths.relativePath(applicationPath)

    // Resolves the target path, ensures its parent directories exist, then sends the size and the
    // full part MD5 list. return_type 2 means the provider already holds the content: the session
    // is marked rapid, with no upload id and no parts to send. return_type 1 yields a normal
    // session, and any other value fails as malformed.
    internal fun precreate(
        plan: BaiduUploadPlan,
        credential: BaiduCredentialLease?,
    ): BaiduUploadSession {
        http.requireEnabled()
        // Resolving first makes an unsafe relative path fail before any directory is created.
        val path = http.paths.applicationPath(plan.relativePath)
        ensureManagedParentDirectories(plan.relativePath, credential)
        val json = http.api(
            operation = "precreate",
            uri = API,
            query = mapOf("method" to "precreate"),
            body = BaiduRequestBody.Form(mapOf(
                "path" to path,
                "size" to plan.sizeBytes.toString(),
                "isdir" to "0",
                "autoinit" to "1",
                "rtype" to "0",
                "block_list" to blockList(plan.partMd5),
            )),
            credential = credential,
        )
        val type = json.number("return_type")
        if (type == 2L) {
            return BaiduUploadSession(
                owner = sessionOwner,
                plan = plan,
                uploadId = null,
                requiredParts = emptySet(),
                rapidUpload = true,
            )
        }
        if (type != 1L) fail(BaiduFailureCode.MALFORMED_RESPONSE)
        val uploadId = json.text("uploadid")
        // An upload id must be non-blank, at most 1024 characters and free of control characters;
        // restoreUploadSession applies the same bounds to stored ids.
        if (uploadId.isBlank() || uploadId.length > 1024 || uploadId.any(Char::isISOControl)) {
            fail(BaiduFailureCode.MALFORMED_RESPONSE)
        }
        // The provider lists the part indices it still needs; each must be a
        // distinct index into the plan's parts.
        val required = json.get("block_list")?.takeIf { it.isJsonArray }?.asJsonArray
            ?.map { element ->
                if (!element.isJsonPrimitive || !element.asJsonPrimitive.isNumber) fail(BaiduFailureCode.MALFORMED_RESPONSE)
                val value = element.asString
                // Digits only, so negatives and decimals such as 1.0 fail here; a value like
                // 99999999999 passes the pattern but then fails toIntOrNull.
                if (!value.matches(Regex("[0-9]+"))) fail(BaiduFailureCode.MALFORMED_RESPONSE)
                val index = value.toIntOrNull() ?: fail(BaiduFailureCode.MALFORMED_RESPONSE)
                // For a three-part plan, only 0, 1 and 2 are accepted.
                if (index !in plan.partMd5.indices) fail(BaiduFailureCode.MALFORMED_RESPONSE)
                index
            } ?: fail(BaiduFailureCode.MALFORMED_RESPONSE)
        // Duplicates are rejected rather than collapsed: [0,0,1] fails. An empty list yields a
        // session whose commit needs no slices.
        if (required.distinct().size != required.size) fail(BaiduFailureCode.MALFORMED_RESPONSE)
        return BaiduUploadSession(sessionOwner, plan, uploadId, required.toSet(), false)
    }

    // Rebuilds a session from persisted fields and fails with METADATA_REQUIRED when they
    // contradict each other: a required part outside the plan, a completed part that was not
    // required, a rapid session carrying any upload state, or a normal session without a valid id.
    internal fun restoreUploadSession(
        plan: BaiduUploadPlan,
        uploadId: String?,
        requiredParts: Set<Int>,
        rapidUpload: Boolean,
        completedParts: Set<Int>,
    ): BaiduUploadSession {
        http.requireEnabled()
        if (requiredParts.any { it !in plan.partMd5.indices }) fail(BaiduFailureCode.METADATA_REQUIRED)
        if (completedParts.any { it !in requiredParts }) fail(BaiduFailureCode.METADATA_REQUIRED)
        if (rapidUpload && (uploadId != null || requiredParts.isNotEmpty() || completedParts.isNotEmpty())) {
            fail(BaiduFailureCode.METADATA_REQUIRED)
        }
        if (!rapidUpload && (uploadId == null || uploadId.isBlank() || uploadId.length > 1024 ||
                uploadId.any(Char::isISOControl))) fail(BaiduFailureCode.METADATA_REQUIRED)
        // The rebuilt session is stamped with this client's owner, so it passes requireSession
        // here whichever instance first created it.
        return BaiduUploadSession(sessionOwner, plan, uploadId, requiredParts, rapidUpload)
            .also { it.completedParts += completedParts }
    }

    // With ownedCopy true, the caller's array is hashed and sent without a copy, so the caller
    // must not change it until the call returns.
    internal fun uploadOwnedSlice(
        session: BaiduUploadSession,
        part: Int,
        bytes: ByteArray,
        credential: BaiduCredentialLease?,
    ) = uploadSliceBody(session, part, bytes, credential, ownedCopy = true)

    private fun uploadSliceBody(
        session: BaiduUploadSession,
        partNumber: Int,
        bytes: ByteArray,
        credential: BaiduCredentialLease?,
        ownedCopy: Boolean,
    ) {
        http.requireEnabled()
        requireSession(session)
        // Only parts the provider asked for may be sent; a rapid session has none, so every slice
        // for it is refused.
        if (session.rapidUpload || partNumber !in session.requiredParts) fail(BaiduFailureCode.INVALID_ARGUMENT)
        // Parts are 4194304 bytes except the last. Example: for size 10,000,000 and part 2,
        // min(4194304, 10,000,000 − 8,388,608) = 1,611,392 bytes.
        val expectedSize = minOf(
            4194304L,
            session.plan.sizeBytes - partNumber.toLong() * 4194304L,
        ).toInt()
        if (bytes.size != expectedSize) fail(BaiduFailureCode.INTEGRITY_MISMATCH)
        // A private copy ensures the bytes that were hashed are exactly the bytes sent.
        val stableBytes = if (ownedCopy) bytes else bytes.copyOf()
        if (digest("MD5", stableBytes) != session.plan.partMd5[partNumber]) fail(BaiduFailureCode.INTEGRITY_MISMATCH)
        val path = http.paths.applicationPath(session.plan.relativePath)
        // The upload id is needed in both the locate request and the upload query.
        val uploadId = session.uploadId ?: fail(BaiduFailureCode.METADATA_REQUIRED)
        // Double-checked locking: reuse the cached endpoint if it is still usable now; otherwise
        // lock the session, check again, and locate once. This way concurrent slices of one
        // session share a single locate call.
        val locatedEndpoint = session.locatedUploadEndpoint
            ?.takeIf { it.usableAt(http.nowMillis()) }
            ?: synchronized(session) {
                session.locatedUploadEndpoint
                    ?.takeIf { it.usableAt(http.nowMillis()) }
                    ?: http.locateUpload(
                        applicationPath = path,
                        uploadId = uploadId,
                        credential = credential,
                    ).also { session.locatedUploadEndpoint = it }
            }
        // On failure or cancellation, the catches below clear the endpoint only if it is still the
        // same instance, so a newer endpoint located by another thread survives.
        val json = try {
            http.uploadSlice(
                endpoint = locatedEndpoint,
                query = mapOf(
                    "method" to "upload",
                    "type" to "tmpfile",
                    "path" to path,
                    "uploadid" to uploadId,
                    "partseq" to partNumber.toString(),
                ),
                body = BaiduRequestBody.Multipart("file", "file", stableBytes),
                credential = credential,
            )
        } catch (cancelled: CancellationException) {
            synchronized(session) {
                if (session.locatedUploadEndpoint === locatedEndpoint) session.locatedUploadEndpoint = null
            }
            // Cancellation is rethrown unchanged after the endpoint is cleared.
            throw cancelled
        } catch (failure: BaiduProviderException) {
            // Drop only this exact endpoint so a fresh locate can recover.
            synchronized(session) {
                if (session.locatedUploadEndpoint === locatedEndpoint) session.locatedUploadEndpoint = null
            }
            throw failure
        }
        // The provider returns the MD5 of what it received; it is lowercased and compared with the
        // plan before the part counts as done.
        if (canonicalProviderMd5(json.text("md5")) != session.plan.partMd5[partNumber]) fail(BaiduFailureCode.INTEGRITY_MISMATCH)
        // commit relies on this set, so a part is added only after its hash has matched.
        session.completedParts += partNumber
    }

    // A rapid session sends nothing: commit reads the file back and validates it. A normal session
    // sends create with the full block list, then validates the returned file.
    internal fun commit(
        session: BaiduUploadSession,
        credential: BaiduCredentialLease?,
    ): BaiduRemoteFile {
        http.requireEnabled()
        requireSession(session)
        // Example: required {0,1,2} with completed {0,2} fails with UPLOAD_INCOMPLETE before any
        // request.
        if (!session.completedParts.containsAll(session.requiredParts)) fail(BaiduFailureCode.UPLOAD_INCOMPLETE)
        if (session.rapidUpload) {
            // Rapid content must already exist at the planned path; absence fails with
            // OBJECT_NOT_FOUND.
            val file = queryPath(session.plan.relativePath, credential)
                ?: fail(BaiduFailureCode.OBJECT_NOT_FOUND)
            validateUpload(file, session.plan)
            return file
        }
        val path = http.paths.applicationPath(session.plan.relativePath)
        // The `!!` on uploadid depends on a non-rapid session always having an id, which precreate
        // and restoreUploadSession both enforce.
        val json = http.api(
            operation = "commit",
            uri = API,
            query = mapOf("method" to "create"),
            body = BaiduRequestBody.Form(mapOf(
                "path" to path,
                "size" to session.plan.sizeBytes.toString(),
                "isdir" to "0",
                "rtype" to "0",
                "uploadid" to session.uploadId!!,
                "block_list" to blockList(session.plan.partMd5),
            )),
            credential = credential,
            allowRemoteCommitTransportFailure = true,
        )
        // Once create has been sent, a parse or validation failure cannot show whether the file
        // now exists. Such errors become REMOTE_STATE_UNCERTAIN with the mutation flag set,
        // keeping the HTTP status and errno when present; an error already carrying that flag, and
        // any cancellation, passes through unchanged.
        try {
            return remoteFile(json).also {
                validateUpload(it, session.plan)
                // The create response must carry a content tag; the rapid path's read-back does
                // not require one.
                if (it.providerContentTag == null) fail(BaiduFailureCode.MALFORMED_RESPONSE)
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (cause: BaiduProviderException) {
            if (cause.remoteMutationMayHaveOccurred) throw cause
            throw BaiduProviderException(
                BaiduFailureCode.REMOTE_STATE_UNCERTAIN,
                httpStatus = cause.httpStatus,
                apiErrno = cause.apiErrno,
                remoteMutationMayHaveOccurred = true,
            )
        } catch (_: Exception) {
            throw BaiduProviderException(BaiduFailureCode.REMOTE_STATE_UNCERTAIN, remoteMutationMayHaveOccurred = true)
        }
    }

    // Returns null when the name is absent from its parent listing. remoteFile rejects directories
    // and empty files, so such an entry fails as malformed instead of returning null.
    internal fun queryPath(
        relativePath: String,
        credential: BaiduCredentialLease?,
    ): BaiduRemoteFile? {
        http.requireEnabled()
        val target = http.paths.applicationPath(relativePath)
        val entry = queryExactEntry(target, credential, operation = "query")
        return entry?.let(::remoteFile)
    }

    // Walks parents root-first so each one exists before its child is checked or created.
    private fun ensureManagedParentDirectories(
        objectRelativePath: String,
        credential: BaiduCredentialLease?,
    ) {
        // Called only to validate the full object path before anything is created.
        http.paths.applicationPath(objectRelativePath)
        // Example: "a/b/save.bin" gives ["a","b"], so "a" and then "a/b" are checked.
        val parentComponents = objectRelativePath.split('/').dropLast(1)
        // A top-level object needs no parent work.
        if (parentComponents.isEmpty()) return
        var parentRelativePath = ""
        for (component in parentComponents) {
            parentRelativePath = if (parentRelativePath.isEmpty()) component else "$parentRelativePath/$component"
            val target = http.paths.applicationPath(parentRelativePath)
            // Without a credential there is no key, so every call lists again and nothing is
            // cached.
            val verifiedKey = credential?.accountOpaqueId?.let { ManagedParentCacheKey(it, target) }
            if (verifiedKey != null && verifiedKey in verifiedManagedParents) continue
            val existing = queryExactEntry(target, credential, operation = "managed-parent-query")
            if (existing != null) {
                // An ordinary file with the parent's name fails as the errno -8 blocker; a
                // directory is cached.
                requireManagedDirectory(existing, target)
                if (verifiedKey != null) verifiedManagedParents += verifiedKey
            } else {
                // Creation always ends with a listing that confirms the directory, so caching
                // after it is safe.
                createManagedDirectory(target, credential)
                if (verifiedKey != null) verifiedManagedParents += verifiedKey
            }
        }
    }

    // Sends create, then always confirms by an exact listing. The directory id from the create
    // response, when it parses, must match the id in the listing.
    private fun createManagedDirectory(target: String, credential: BaiduCredentialLease?) {
        var createResponseDirectoryId: Long? = null
        var createResponseProvedFailure = false
        try {
            val json = http.api(
                operation = "managed-parent-create",
                uri = API,
                query = mapOf("method" to "create"),
                body = BaiduRequestBody.Form(mapOf(
                    "path" to target,
                    "isdir" to "1",
                    "rtype" to "0",
                )),
                credential = credential,
                allowRemoteCommitTransportFailure = true,
            )
            // A response naming another path or a non-directory raises uncertain state at once.
            // Any other parse failure leaves the id null and still reaches the reconcile step.
            createResponseDirectoryId = try {
                requireCreatedDirectory(json, target)
            } catch (cause: BaiduProviderException) {
                createResponseProvedFailure = cause.code == BaiduFailureCode.UNSAFE_PATH ||
                    cause.code == BaiduFailureCode.INTEGRITY_MISMATCH
                if (createResponseProvedFailure) {
                    throw BaiduProviderException(
                        BaiduFailureCode.REMOTE_STATE_UNCERTAIN,
                        remoteMutationMayHaveOccurred = true,
                    )
                }
                null
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (cause: BaiduProviderException) {
            // Keeps the outer catch from swallowing the uncertain error raised just above.
            if (createResponseProvedFailure) throw cause
            // An error proving nothing changed is rethrown; one that may have applied the create
            // falls through to observation.
            if (!cause.remoteMutationMayHaveOccurred) throw cause
            // A possibly applied create still needs read-only observation.
        }
        // Any provider error while checking is reported as uncertain state, because the create may
        // have applied.
        val reconciled = try {
            queryExactEntry(target, credential, operation = "managed-parent-reconcile")
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: BaiduProviderException) {
            throw BaiduProviderException(BaiduFailureCode.REMOTE_STATE_UNCERTAIN, remoteMutationMayHaveOccurred = true)
        }
        // Still absent after a create that may have applied means the outcome is unknown.
        if (reconciled == null) {
            throw BaiduProviderException(BaiduFailureCode.REMOTE_STATE_UNCERTAIN, remoteMutationMayHaveOccurred = true)
        }
        // The entry must be a directory in the managed shape: size 0 and no tag.
        val reconciledDirectoryId = requireManagedDirectory(reconciled, target)
        // Example: create reports fs_id 17 but the listing shows 23, so some other directory may
        // now hold the name.
        if (createResponseDirectoryId != null && createResponseDirectoryId != reconciledDirectoryId) {
            throw BaiduProviderException(BaiduFailureCode.REMOTE_STATE_UNCERTAIN, remoteMutationMayHaveOccurred = true)
        }
    }

    /**
     * Exact target-name lookup for managed objects. Unlike browsing, this must
     * fail closed instead of silently truncating a full parent page.
     */
    private fun queryExactEntry(
        target: String,
        credential: BaiduCredentialLease?,
        operation: String,
    ): JsonObject? {
        // The target must already be an application path; the parent is its text before the last
        // slash.
        http.paths.requireApplicationPath(target)
        val parent = target.substringBeforeLast('/')
        // Up to 10 pages of 1000 entries, sorted by name ascending, so at most 10,000 siblings are
        // scanned; page 3 starts at offset 3000.
        repeat(10) { page ->
            val json = try {
                http.api(
                    operation = operation,
                    uri = API,
                    query = mapOf(
                        "method" to "list",
                        "dir" to parent,
                        "start" to (page * 1000).toString(),
                        "limit" to "1000",
                        "order" to "name",
                        "desc" to "0",
                    ),
                    body = BaiduRequestBody.Empty,
                    credential = credential,
                )
            } catch (cause: BaiduProviderException) {
                // A missing path on the first page means the parent itself is absent, so the
                // target is too. On later pages it is a real error.
                if (page == 0 && cause.isMissingPath()) return null
                throw cause
            }
            val rawList = json.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: fail(BaiduFailureCode.MALFORMED_RESPONSE)
            // More rows than the 1000 requested is treated as malformed.
            if (rawList.size() > 1000) fail(BaiduFailureCode.MALFORMED_RESPONSE)
            val validatedEntries = rawList.map { element ->
                val entry = element.takeIf { it.isJsonObject }?.asJsonObject
                    ?: fail(BaiduFailureCode.MALFORMED_RESPONSE)
                // Every listed entry must lie directly inside the requested directory.
                val entryPath = http.paths.requireApplicationPath(entry.text("path"))
                if (entryPath.substringBeforeLast('/') != parent) fail(BaiduFailureCode.UNSAFE_PATH)
                entry
            }
            // Exact string equality with the target; two matches is malformed.
            val matches = validatedEntries.filter { it.text("path") == target }
            if (matches.size > 1) fail(BaiduFailureCode.MALFORMED_RESPONSE)
            if (matches.isNotEmpty()) return matches.single()
            // A short page is the end of the listing, so the target is absent.
            if (rawList.size() < 1000) return null
        }
        // A full tenth page is never treated as proof that the target is absent.
        fail(BaiduFailureCode.MALFORMED_RESPONSE)
    }

    /**
     * Strict read of one page of an archive directory: entries must be unique,
     * sorted by path and lie directly inside the directory.
     */
    internal fun listDirectory(
        relativeDirectory: String,
        start: Int,
        limit: Int,
        credential: BaiduCredentialLease,
    ): BaiduDirectoryPage {
        http.requireEnabled()
        // Offsets are capped at 1,000,000, and limit must be 1 to 1000.
        val maximumOffset = 1_000_000
        if (start !in 0..maximumOffset || limit !in 1..1000) fail(BaiduFailureCode.INVALID_ARGUMENT)
        val parent = http.paths.applicationPath(relativeDirectory)
        val json = try {
            http.api(
                operation = "list-archive-directory",
                uri = API,
                query = mapOf(
                    "method" to "list",
                    "dir" to parent,
                    "start" to start.toString(),
                    "limit" to limit.toString(),
                    "order" to "name",
                    "desc" to "0",
                ),
                body = BaiduRequestBody.Empty,
                credential = credential,
            )
        } catch (cause: BaiduProviderException) {
            // A missing directory at offset 0 is an empty final page; at a later offset it stays
            // an error.
            if (start == 0 && cause.isMissingPath()) return BaiduDirectoryPage(emptyList(), null)
            throw cause
        }
        val rawList = json.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: fail(BaiduFailureCode.MALFORMED_RESPONSE)
        // Reject every above-limit page before parsing, sorting, or retaining entries.
        if (rawList.size() > limit) fail(BaiduFailureCode.MALFORMED_RESPONSE)
        // remoteEntry applies the strict file or directory shape to every row, and any bad row
        // fails the whole page.
        val entries = rawList.map { element ->
            val entry = remoteEntry(element.takeIf { it.isJsonObject }?.asJsonObject
                ?: fail(BaiduFailureCode.MALFORMED_RESPONSE))
            if (entry.applicationPath.substringBeforeLast('/') != parent) fail(BaiduFailureCode.UNSAFE_PATH)
            entry
        }
        val paths = entries.map(BaiduRemoteEntry::applicationPath)
        // Duplicate paths or fs_ids, or paths not in ascending string order, fail the page.
        if (paths.distinct().size != entries.size ||
            entries.map(BaiduRemoteEntry::fileId).distinct().size != entries.size ||
            paths != paths.sorted()
        ) fail(BaiduFailureCode.MALFORMED_RESPONSE)
        // Only a full page can have more rows after it. Example: start 999,500 with 1000 rows
        // gives 1,000,500, which is above the cap and fails; a short page ends with null.
        val nextOffset = if (entries.size == limit) {
            val sum = try {
                Math.addExact(start, entries.size)
            } catch (_: ArithmeticException) {
                fail(BaiduFailureCode.MALFORMED_RESPONSE)
            }
            sum.takeIf { it <= maximumOffset }
                ?: fail(BaiduFailureCode.MALFORMED_RESPONSE)
        } else null
        return BaiduDirectoryPage(entries, nextOffset)
    }

    /**
     * Read-only enumeration of a user-chosen application-root directory: the
     * first 1000 entries, newest first. Entries that are not objects, lie
     * outside the application root or carry no valid fs_id are skipped.
     */
    internal fun listUserFiles(
        relativeDirectory: String,
        credential: BaiduCredentialLease?,
    ): List<BaiduRemoteEntry> {
        // Unlike the strict readers, this skips bad rows instead of failing, and returns at most
        // one page.
        http.requireEnabled()
        val path = http.paths.applicationPath(relativeDirectory)
        val json = try {
            http.api(
                operation = "list-user-files",
                uri = API,
                query = mapOf(
                    "method" to "list",
                    "dir" to path,
                    "start" to "0",
                    "limit" to "1000",
                    "order" to "time",
                    "desc" to "1",
                ),
                body = BaiduRequestBody.Empty,
                credential = credential,
            )
        } catch (cause: BaiduProviderException) {
            // A missing directory lists as empty.
            if (cause.isMissingPath()) return emptyList()
            throw cause
        }
        // A missing or non-array list also yields an empty result rather than an error.
        val list = json.get("list") ?: return emptyList()
        if (!list.isJsonArray) return emptyList()
        return list.asJsonArray.mapNotNull { element ->
            if (!element.isJsonObject) return@mapNotNull null
            val entry = element.asJsonObject
            val fsId = entry.number("fs_id")
            val rawPath = entry.text("path")
            // Rows whose path fails the application-root policy are dropped silently.
            val entryPath = runCatching { http.paths.requireApplicationPath(rawPath) }.getOrNull()
                ?: return@mapNotNull null
            // Only isdir 1 means a directory; any other value is read as a file.
            val isDirectory = entry.number("isdir") == 1L
            val sizeBytes = entry.number("size")
            // server_mtime is preferred, then mtime, else 0.
            val mtimeSeconds = when {
                entry.has("server_mtime") -> entry.number("server_mtime")
                entry.has("mtime") -> entry.number("mtime")
                else -> 0L
            }
            // Rows with a non-positive fs_id are skipped.
            if (fsId <= 0L) return@mapNotNull null
            BaiduRemoteEntry(
                fileId = fsId,
                applicationPath = entryPath,
                sizeBytes = sizeBytes,
                directory = isDirectory,
                providerContentTag = if (entry.get("md5") != null) {
                    entry.text("md5")?.takeIf { it.isNotEmpty() }
                } else null,
                modifiedAtEpochMillis = mtimeSeconds * 1000L,
            )
        }
    }

    // A null lease gives a null credential; otherwise the lease is pinned for this one call.
    internal fun listUserFiles(relativeDirectory: String, lease: BaiduAccessTokenLease?): List<BaiduRemoteEntry> =
        listUserFiles(relativeDirectory, lease?.let(::pinCredential))

    // Fetches one file through filemetas with dlink=1. The single row must match both the fs_id
    // and the expected path, and it must carry a download link the path policy accepts.
    internal fun metadata(
        fileId: Long,
        expectedRelativePath: String,
        credential: BaiduCredentialLease?,
    ): BaiduRemoteFile {
        http.requireEnabled()
        // Non-positive ids are refused before any request.
        if (fileId <= 0L) fail(BaiduFailureCode.INVALID_ARGUMENT)
        val path = http.paths.applicationPath(expectedRelativePath)
        val json = http.api(
            operation = "metadata",
            uri = MULTIMEDIA_API,
            query = mapOf(
                "method" to "filemetas",
                "dlink" to "1",
                "fsids" to "[$fileId]",
            ),
            body = BaiduRequestBody.Empty,
            credential = credential,
        )
        val list = json.get("list")?.takeIf { it.isJsonArray }?.asJsonArray
            ?: fail(BaiduFailureCode.MALFORMED_RESPONSE)
        if (list.size() != 1 || !list[0].isJsonObject) fail(BaiduFailureCode.MALFORMED_RESPONSE)
        val file = remoteFile(list[0].asJsonObject)
        // An fs_id or path that differs from what was asked means the row cannot stand for the
        // expected file.
        if (file.fileId != fileId || file.applicationPath != path) fail(BaiduFailureCode.INTEGRITY_MISMATCH)
        // The download link must be present and accepted by the path policy.
        http.paths.requireDownloadUri(file.downloadLink ?: fail(BaiduFailureCode.MALFORMED_RESPONSE))
        return file
    }

    internal fun metadata(fileId: Long, expectedRelativePath: String, lease: BaiduAccessTokenLease?): BaiduRemoteFile =
        metadata(fileId, expectedRelativePath, lease?.let(::pinCredential))

    // Re-checks the stored path and needs the download link from metadata (METADATA_REQUIRED
    // without it). http.range receives the file size as the total for its range checks.
    internal fun downloadRange(
        file: BaiduRemoteFile,
        offset: Long,
        length: Int,
        credential: BaiduCredentialLease?,
        archiveIdentity: BaiduArchiveRangeIdentity?,
    ): ByteArray {
        http.paths.requireApplicationPath(file.applicationPath)
        return http.range(
            link = file.downloadLink ?: fail(BaiduFailureCode.METADATA_REQUIRED),
            offset = offset,
            length = length,
            total = file.sizeBytes,
            credential = credential,
            archiveIdentity = archiveIdentity,
        )
    }

    // Same checks as downloadRange; chunks are passed to onChunk as http.rangeStreaming produces
    // them, and its Long result is returned.
    internal suspend fun downloadRangeStreaming(
        file: BaiduRemoteFile,
        offset: Long,
        length: Int,
        credential: BaiduCredentialLease?,
        archiveIdentity: BaiduArchiveRangeIdentity?,
        onChunk: suspend (Long, ByteArray, Int) -> Unit,
    ): Long {
        http.paths.requireApplicationPath(file.applicationPath)
        return http.rangeStreaming(
            link = file.downloadLink ?: fail(BaiduFailureCode.METADATA_REQUIRED),
            offset = offset,
            length = length,
            total = file.sizeBytes,
            credential = credential,
            archiveIdentity = archiveIdentity,
            onChunk = onChunk,
        )
    }

    /** Authenticated download URI for the file's download link. */
    internal fun authenticatedDownloadUri(file: BaiduRemoteFile, lease: BaiduAccessTokenLease?): URI =
        http.authenticatedDownloadUri(
            file.downloadLink ?: fail(BaiduFailureCode.METADATA_REQUIRED),
            lease?.let(::pinCredential),
        )

    // The lease is pinned here; the redirect value itself is checked by http.
    fun authenticatedDownloadRedirectUri(value: String, lease: BaiduAccessTokenLease): URI =
        http.authenticatedDownloadRedirectUri(value, pinCredential(lease))

    // Rejects negative values and used above total; for example, total 100 with used 120 fails as
    // malformed.
    internal fun quota(credential: BaiduCredentialLease?): BaiduQuota {
        val json = http.api("quota", "https://pan.baidu.com/api/quota",
            mapOf("checkfree" to "1", "checkexpire" to "1"), BaiduRequestBody.Empty, credential)
        val total = json.number("total")
        val used = json.number("used")
        if (total < 0L || used < 0L || used > total) fail(BaiduFailureCode.MALFORMED_RESPONSE)
        return BaiduQuota(total, used)
    }

    /**
     * Fact-first deletion of a user-scope entry: re-resolve the target by its
     * application path, match the expected fields (fs_id / path / directory
     * flag / size / mtime / content tag), then delete the path once. An
     * already absent entry counts as deleted.
     */
    fun deleteUserEntryAfterRecheck(
        expected: BaiduUserFileItem,
        lease: BaiduAccessTokenLease,
    ) {
        // Only the capability switch is checked first; no request is sent until account and path
        // checks pass.
        if (!http.precheckedPathDeleteEnabled) fail(BaiduFailureCode.CAPABILITY_DISABLED)
        // Account scope is asserted before any path-shape checks.
        if (expected.accountOpaqueId == null || expected.accountOpaqueId != lease.accountOpaqueId) {
            // A missing account on the expected item also counts as a mismatch.
            fail(BaiduFailureCode.ACCOUNT_MISMATCH)
        }
        val userScopePath = expected.relativePath
        // Blank paths, and paths whose first component equals "winNS" in any letter case, are
        // refused.
        if (userScopePath.isBlank() || userScopePath.substringBefore('/')
                .equals("winNS", ignoreCase = true)
        ) fail(BaiduFailureCode.UNSAFE_PATH)
        val actualPath = http.paths.applicationPath(userScopePath)
        val credential = pinCredential(lease)
        // Absence before the delete returns quietly.
        val actual = queryExactEntry(actualPath, credential, operation = "delete-user-entry-precheck")
            ?: return  // already absent — absence is a valid deletion outcome
        // Both tags go through canonicalProviderContentTag, so MD5s in different letter case
        // compare equal; a tag of neither accepted shape fails as malformed.
        val actualTag = if (actual.has("md5")) {
            actual.text("md5")?.takeIf(String::isNotEmpty)?.let(::canonicalProviderContentTag)
        } else null
        val serverModifiedSeconds = if (actual.has("server_mtime")) actual.number("server_mtime")
            else if (actual.has("mtime")) actual.number("mtime") else 0L
        val expectedTag = expected.providerContentTag?.let(::canonicalProviderContentTag)
        // Every fact must match. The range check stops the seconds-to-milliseconds multiply from
        // overflowing; for example, server_mtime 1,234 matches an expected 1,234,000 ms.
        if (expected.fileId <= 0L || expected.sizeBytes < 0L ||
            expected.serverModifiedEpochMillis < 0L ||
            actual.number("fs_id") != expected.fileId ||
            actual.text("path") != actualPath ||
            actual.number("isdir") != (if (expected.isDirectory) 1L else 0L) ||
            actual.number("size") != expected.sizeBytes ||
            serverModifiedSeconds !in 0..(Long.MAX_VALUE / 1000L) ||
            serverModifiedSeconds * 1000L != expected.serverModifiedEpochMillis ||
            actualTag != expectedTag
        ) fail(BaiduFailureCode.INTEGRITY_MISMATCH)
        // Passes the relative path; the helper resolves it again for both the delete and the
        // postcheck.
        deleteOnceAndObserveMissing(userScopePath, credential)
    }

    /**
     * App-scope archive removal: deletes the catalog's canonical game index
     * after re-checking its size and version against the expected identity,
     * which must carry full read-back evidence. An already absent index counts
     * as removed.
     */
    fun removeGameArchiveRecordAfterRecheck(
        gameId: GameId,
        expectedRemoteIdentity: RemoteArchiveObjectIdentity,
        backupOwnerOpaqueId: String,
        accessTokenLease: BaiduAccessTokenLease,
    ) {
        val expectedIndex = expectedRemoteIdentity
        val lease = accessTokenLease
        if (!http.precheckedPathDeleteEnabled) fail(BaiduFailureCode.CAPABILITY_DISABLED)
        // The backup owner must be the lease's account.
        if (backupOwnerOpaqueId != lease.accountOpaqueId) fail(BaiduFailureCode.ACCOUNT_MISMATCH)
        // The key is fixed by the layout for this game. The expected identity must name exactly
        // that key and carry full read-back evidence, or the delete is refused.
        val objectKey = GameArchiveLayoutV1.gameIndex(gameId)
        if (expectedIndex.objectKey != objectKey || !expectedIndex.hasFullReadbackEvidence) {
            fail(BaiduFailureCode.DESTRUCTIVE_AUTHORIZATION_REJECTED)
        }
        val credential = pinCredential(lease)
        // queryPath fails on a directory, so only a file index can reach the delete.
        val actual = queryPath(objectKey.value, credential) ?: return  // already absent: success
        // Without a tag the version cannot be derived, so the delete is refused.
        val actualTag = actual.providerContentTag ?: fail(BaiduFailureCode.METADATA_REQUIRED)
        // Version identity derived from fs_id, size and content tag.
        val version = "baidu-v1:" + digest(
            "SHA-256", "${actual.fileId}:${actual.sizeBytes}:$actualTag".toByteArray(Charsets.UTF_8),
        )
        // Example: fs_id 42, size 100 and tag t give "baidu-v1:" followed by the SHA-256 of
        // "42:100:t". The tag is used as returned, not case-folded. A size or version mismatch
        // stops before any delete.
        if (actual.sizeBytes != expectedIndex.sizeBytes || version != expectedIndex.version.value) {
            fail(BaiduFailureCode.INTEGRITY_MISMATCH)
        }
        deleteOnceAndObserveMissing(objectKey.value, credential)
    }

    /**
     * Baidu has no conditional delete: delete once, then re-observe that the
     * target is gone.
     */
    private fun deleteOnceAndObserveMissing(relativePath: String, credential: BaiduCredentialLease) {
        // filemanager is not an atomic fs_id-checked delete, so it is issued
        // once and never retried here.
        deletePath(relativePath, credential)
        // A successful delete response is not itself proof. Re-observe the same
        // exact target read-only; presence or any failure is reported as
        // uncertain remote state, never retried automatically.
        val afterDelete = try {
            // Any exception here, cancellation included, is reported as uncertain state, because
            // the delete has already been sent.
            queryExactEntry(
                http.paths.applicationPath(relativePath),
                credential,
                operation = "delete-path-postcheck",
            )
        } catch (_: Exception) {
            throw BaiduProviderException(BaiduFailureCode.REMOTE_STATE_UNCERTAIN, remoteMutationMayHaveOccurred = true)
        }
        // Still present after the delete means the outcome is unknown; this method never retries.
        if (afterDelete != null) {
            throw BaiduProviderException(BaiduFailureCode.REMOTE_STATE_UNCERTAIN, remoteMutationMayHaveOccurred = true)
        }
    }

    /**
     * Low-level, non-atomic Baidu filemanager delete. This API cannot prove
     * which object it deleted.
     */
    internal fun deletePath(relativePath: String, credential: BaiduCredentialLease): BaiduDeleteAcknowledgement {
        // Checked again here because this method is callable on its own.
        if (!http.precheckedPathDeleteEnabled) fail(BaiduFailureCode.CAPABILITY_DISABLED)
        val path = http.paths.applicationPath(relativePath)
        // filelist is a JSON array holding the one absolute path.
        val body = JsonArray().apply { add(path) }.toString()
        val json = http.api(
            operation = "delete-path-non-atomic",
            uri = API,
            query = mapOf("method" to "filemanager", "opera" to "delete"),
            body = BaiduRequestBody.Form(mapOf("async" to "0", "filelist" to body)),
            credential = credential,
            allowRemoteCommitTransportFailure = true,
        )
        // The response must have exactly one info row with errno 0 naming the same path; anything
        // else, including a path the policy rejects, is reported as uncertain.
        try {
            // Any doubt about the acknowledgement is reported as uncertain remote state.
            val info = json.get("info")?.takeIf { it.isJsonArray }?.asJsonArray
                ?.takeIf { it.size() == 1 && it[0].isJsonObject }?.get(0)?.asJsonObject
                ?: fail(BaiduFailureCode.MALFORMED_RESPONSE)
            if (info.number("errno") != 0L ||
                http.paths.requireApplicationPath(info.text("path")) != path
            ) fail(BaiduFailureCode.MALFORMED_RESPONSE)
        } catch (_: Exception) {
            throw BaiduProviderException(BaiduFailureCode.REMOTE_STATE_UNCERTAIN, remoteMutationMayHaveOccurred = true)
        }
        // The acknowledgement only repeats the path; deleteOnceAndObserveMissing still lists again
        // to confirm.
        return BaiduDeleteAcknowledgement(path)
    }

    // Accepts only files of 1 byte up to 2^40 (1,099,511,627,776) bytes with a positive fs_id.
    private fun remoteFile(json: JsonObject): BaiduRemoteFile {
        val fileId = json.number("fs_id")
        val path = http.paths.requireApplicationPath(json.text("path"))
        val size = json.number("size")
        if (fileId <= 0L || size <= 0L || size > 1L shl 40 || json.number("isdir") != 0L) {
            fail(BaiduFailureCode.MALFORMED_RESPONSE)
        }
        // The tag is kept as returned; an empty tag becomes null.
        val providerContentTag = if (json.get("md5") != null) {
            json.text("md5")?.takeIf(String::isNotEmpty)
        } else null
        // server_mtime is preferred, then mtime, else 0; the range check keeps the milliseconds
        // multiply from overflowing.
        val modifiedField = if (json.has("server_mtime")) "server_mtime" else "mtime"
        val modifiedSeconds = if (json.has(modifiedField)) json.number(modifiedField) else 0L
        if (modifiedSeconds !in 0..(Long.MAX_VALUE / 1000L)) fail(BaiduFailureCode.MALFORMED_RESPONSE)
        // dlink is set only when the row contains one.
        return BaiduRemoteFile(fileId, path, size, providerContentTag,
            modifiedSeconds * 1000L, if (json.get("dlink") != null) json.text("dlink") else null)
    }

    // Strict entry reader used for directory pages and managed parents.
    private fun remoteEntry(json: JsonObject): BaiduRemoteEntry {
        val fileId = json.number("fs_id")
        val path = http.paths.requireApplicationPath(json.text("path"))
        val size = json.number("size")
        // isdir must be exactly 0 or 1.
        val isDirectory = when (json.number("isdir")) {
            0L -> false
            1L -> true
            else -> fail(BaiduFailureCode.MALFORMED_RESPONSE)
        }
        // Accept exactly the entry shapes the managed namespace may contain:
        // non-empty tagged files and empty untagged directories.
        if (fileId <= 0L || size !in 0..(1L shl 40) || !isDirectory && size == 0L) {
            fail(BaiduFailureCode.MALFORMED_RESPONSE)
        }
        val tag = if (json.get("md5") != null) json.text("md5")?.takeIf(String::isNotEmpty) else null
        if (!isDirectory && tag == null) fail(BaiduFailureCode.MALFORMED_RESPONSE)
        if (isDirectory && (size != 0L || tag != null)) fail(BaiduFailureCode.MALFORMED_RESPONSE)
        // server_mtime is preferred, then mtime, else 0.
        val modifiedSeconds = when {
            json.has("server_mtime") -> json.number("server_mtime")
            json.has("mtime") -> json.number("mtime")
            else -> 0L
        }
        if (modifiedSeconds !in 0..(Long.MAX_VALUE / 1000L)) fail(BaiduFailureCode.MALFORMED_RESPONSE)
        return BaiduRemoteEntry(fileId, path, size, isDirectory, tag, modifiedSeconds * 1000L)
    }

    // Returns the new directory's fs_id. The optional size, md5, category and status fields are
    // checked only when present, and must equal 0, empty, 6 and 0.
    private fun requireCreatedDirectory(json: JsonObject, expectedPath: String): Long {
        val fileId = json.number("fs_id")
        val actualPath = http.paths.requireApplicationPath(json.text("path"))
        // This is a creation RPC: a foreign path or non-directory is unsafe even
        // if a later list query happens to return a same-named entry.
        if (actualPath != expectedPath || json.number("isdir") != 1L) fail(BaiduFailureCode.INTEGRITY_MISMATCH)
        if (fileId <= 0L) fail(BaiduFailureCode.MALFORMED_RESPONSE)
        if (json.has("size") && json.number("size") != 0L) fail(BaiduFailureCode.MALFORMED_RESPONSE)
        if (json.has("md5") && json.text("md5").isNotEmpty()) fail(BaiduFailureCode.MALFORMED_RESPONSE)
        if (json.has("category") && json.number("category") != 6L) fail(BaiduFailureCode.MALFORMED_RESPONSE)
        if (json.has("status") && json.number("status") != 0L) fail(BaiduFailureCode.MALFORMED_RESPONSE)
        return fileId
    }

    // remoteEntry enforces the directory shape (size 0, no tag) before the path and type checks
    // here.
    private fun requireManagedDirectory(json: JsonObject, expectedPath: String): Long {
        val entry = remoteEntry(json)
        if (entry.applicationPath != expectedPath) fail(BaiduFailureCode.INTEGRITY_MISMATCH)
        if (!entry.directory) {
            // A path-scoped conflict with an ordinary object is not uncertainty:
            // it is a precise blocker.
            throw BaiduProviderException(BaiduFailureCode.API_ERROR, apiErrno = -8)
        }
        return entry.fileId
    }

    // Compares path and size with the plan.
    private fun validateUpload(file: BaiduRemoteFile, plan: BaiduUploadPlan) {
        if (file.applicationPath != http.paths.applicationPath(plan.relativePath) || file.sizeBytes != plan.sizeBytes) {
            fail(BaiduFailureCode.INTEGRITY_MISMATCH)
        }
        // With one part, the part hash covers the whole file, so an md5 on the file must equal it;
        // multi-part plans skip this check.
        if (plan.partMd5.size == 1 && file.md5 != null && file.md5 != plan.partMd5.single()) {
            fail(BaiduFailureCode.INTEGRITY_MISMATCH)
        }
    }

    // Reference comparison, so a session from another client instance fails with INVALID_ARGUMENT.
    private fun requireSession(session: BaiduUploadSession) {
        if (session.owner !== sessionOwner) fail(BaiduFailureCode.INVALID_ARGUMENT)
    }

    // Returns the hashes as a JSON array string, for example ["ab…","cd…"], in part order.
    private fun blockList(hashes: List<String>): String =
        JsonArray().apply { hashes.forEach(::add) }.toString()

    companion object {
        private const val API = "https://pan.baidu.com/rest/2.0/xpan/file"
        private const val MULTIMEDIA_API = "https://pan.baidu.com/rest/2.0/xpan/multimedia"
    }

    // The account is part of the key, so a directory verified for one account is never reused for
    // another.
    private data class ManagedParentCacheKey(
        val accountOpaqueId: String,
        val applicationPath: String,
    )
}
