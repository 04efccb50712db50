/*
 * Converts save-vault requests into UTF-8 JSON bodies and turns the service's JSON responses back
 * into client models, rejecting anything outside the expected shape. Each encode overload streams
 * its fields through jsonBytes using a Gson JsonWriter, in a fixed key order. Each decode function
 * parses the bytes into a root object and reads fields through JsonObjectValue helpers. Those
 * helpers receive an allowed range for numbers and a size figure for strings, arrays and opaque
 * values. Nested records go through private reader extensions such as vault() and snapshot().
 * SaveClientProtocolException passes through unchanged, and any other exception from parsing or
 * model construction becomes invalidResponse().
 */
package dev.obnofen.data.saveclient

import com.google.gson.stream.JsonWriter

import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.SaveSnapshotId
import dev.obnofen.core.backup.SaveVaultId
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.model.GameId

import java.io.StringWriter
import java.nio.charset.StandardCharsets

/**
 * Holds no fields, so every function works only on its arguments: calls share nothing and need no
 * particular order.
 */
internal object SaveVaultWireJson {
    /**
     * Body for vault creation: a flat object with three fields, where gameId is written as its
     * unwrapped value.
     */
    fun encode(request: CreateSaveVaultRequest): ByteArray = jsonBytes { writer ->
        writer.beginObject()
        writer.name("gameId").value(request.gameId.value)
        writer.name("playerId").value(request.playerId)
        writer.name("compatibilityGroup").value(request.compatibilityGroup)
        writer.endObject()
    }

    /**
     * Body for an upload intent: branch and concurrency fields sit at the top level, then a nested
     * manifest object holds the file list. The beginObject/endObject calls must pair up in this
     * order, or JsonWriter throws when an object closes or when jsonBytes closes the writer.
     */
    fun encode(request: CreateSaveUploadIntentRequest): ByteArray = jsonBytes { writer ->
        writer.beginObject()
        writer.name("branchName").value(request.branchName.value)
        writer.name("expectedHeadRevision").value(request.expectedHeadRevision)
        // Sends an explicit null when there is no parent snapshot instead of leaving the key out;
        // jsonBytes turns on null serialization so that this null is kept.
        writer.name("parentSnapshotId").nullable(request.parentSnapshotId?.value)
        writer.name("quarantineRequested").value(request.quarantineRequested)
        writer.name("manifest").beginObject()
        writer.name("schemaVersion").value(request.manifest.schemaVersion)
        writer.name("manifestSha256").value(request.manifest.manifestSha256.value)
        writer.name("expectedTotalBytes").value(request.manifest.expectedTotalBytes)
        writer.name("files").beginArray()
        request.manifest.files.forEach { file ->
            writer.beginObject()
            writer.name("relativePath").value(file.relativePath.value)
            // The kind is written as its enum constant name, the same form enumValue() matches by
            // exact name when kinds are read back.
            writer.name("kind").value(file.kind.name)
            writer.name("sizeBytes").value(file.sizeBytes)
            writer.name("sha256").value(file.sha256.value)
            writer.endObject()
        }
        writer.endArray()
        // The first endObject closes manifest and the second closes the root object.
        writer.endObject()
        writer.endObject()
    }

    /**
     * Body that finalizes an upload intent: one object per claim in request order, pairing each
     * reservation id with its staging version id.
     */
    fun encode(request: FinalizeSaveUploadIntentRequest): ByteArray = jsonBytes { writer ->
        writer.beginObject()
        writer.name("objects").beginArray()
        request.objects.forEach { claim ->
            writer.beginObject()
            writer.name("reservationId").value(claim.reservationId.value)
            // The name is written on its own because the value is written inside
            // stagingVersionId's use callback. JsonWriter expects exactly one value after a name,
            // and endObject fails while a name is still waiting for its value.
            writer.name("stagingVersionId")
            claim.stagingVersionId.use { writer.value(it) }
            writer.endObject()
        }
        writer.endArray()
        writer.endObject()
    }

    /**
     * Export request: the snapshot ids go out as a plain array of strings in list order, followed
     * by the requested format version.
     */
    fun encode(request: CreateSaveExportRequest): ByteArray = jsonBytes { writer ->
        writer.beginObject()
        writer.name("snapshotIds").beginArray()
        request.snapshotIds.forEach { snapshotId -> writer.value(snapshotId.value) }
        writer.endArray()
        writer.name("formatVersion").value(request.formatVersion)
        writer.endObject()
    }

    /**
     * Reads the service status document; the result is built only after the version, state, quota,
     * capabilities and limits sections have all been read.
     */
    fun decodeStatus(bytes: ByteArray): SaveServiceStatus {
        try {
            val root = bytes.parseJson().asObject()
            val minimumProtocolVersion = root.int("minimumProtocolVersion", 1..Int.MAX_VALUE)
            // Only protocol version 1 is accepted: a minimum of 1 passes, while a server reporting
            // 2 or higher is rejected through protocolFailure() before anything else is read.
            if (minimumProtocolVersion > 1) protocolFailure()
            // The status name must match a SaveServiceState constant exactly; unlike server error
            // codes, there is no UNKNOWN fallback.
            val serviceStatus = enumValue<SaveServiceState>(root.string("serviceStatus", 64))
            // All four quota counters share one upper byte bound, and each range starts at 0, so
            // an empty or fully used quota still decodes.
            val quota = root.obj("quota").let { quota ->
                SaveQuota(
                    limitBytes = quota.long("limitBytes", 0L..1_125_899_906_842_624L),
                    usedBytes = quota.long("usedBytes", 0L..1_125_899_906_842_624L),
                    reservedBytes = quota.long("reservedBytes", 0L..1_125_899_906_842_624L),
                    availableBytes = quota.long("availableBytes", 0L..1_125_899_906_842_624L),
                )
            }
            val capabilities = root.obj("capabilities").let { capabilities ->
                SaveCapabilities(
                    createVault = capabilities.boolean("createVault"),
                    upload = capabilities.boolean("upload"),
                    download = capabilities.boolean("download"),
                    export = capabilities.boolean("export"),
                    storageProvider = capabilities.string("storageProvider", 128),
                    storageStatus = capabilities.string("storageStatus", 128),
                )
            }
            // Limits start at 1 rather than 0; the three TTLs share an upper bound of 31_536_000
            // seconds, which is 365 days.
            val limits = root.obj("limits").let { limits ->
                SaveLimits(
                    maxFilesPerSnapshot = limits.int("maxFilesPerSnapshot", 1..100_000),
                    maxObjectBytes = limits.long("maxObjectBytes", 1L..1_125_899_906_842_624L),
                    maxSnapshotBytes = limits.long("maxSnapshotBytes", 1L..1_125_899_906_842_624L),
                    maxActiveUploadIntents = limits.int("maxActiveUploadIntents", 1..10_000),
                    uploadIntentTtlSeconds = limits.long("uploadIntentTtlSeconds", 1L..31_536_000L),
                    credentialTtlSeconds = limits.long("credentialTtlSeconds", 1L..31_536_000L),
                    downloadTicketTtlSeconds = limits.long("downloadTicketTtlSeconds", 1L..31_536_000L),
                )
            }
            return SaveServiceStatus(minimumProtocolVersion, serviceStatus, quota, capabilities, limits)
        } catch (error: SaveClientProtocolException) {
            // Protocol exceptions are caught first and rethrown as they are, so the catch-all
            // below, which turns every other exception into invalidResponse(), does not replace
            // them.
            throw error
        } catch (error: Exception) {
            invalidResponse()
        }
    }

    /**
     * Single-vault response: the root object itself is the vault record, read by vault().
     */
    fun decodeVault(bytes: ByteArray): SaveVault = try {
        bytes.parseJson().asObject().vault()
    } catch (error: SaveClientProtocolException) {
        throw error
    } catch (error: Exception) {
        invalidResponse()
    }

    /**
     * Branch heads of one vault: each entry in heads becomes a SaveBranchHead. A branch with no
     * head or no last-known-good snapshot keeps those ids null instead of failing.
     */
    fun decodeHeads(bytes: ByteArray): SaveVaultHeads = try {
        val root = bytes.parseJson().asObject()
        SaveVaultHeads(
            vaultId = SaveVaultId(root.string("vaultId", 128)),
            vaultRevision = root.long("vaultRevision", 0L..Long.MAX_VALUE),
            heads = root.array("heads", 1024).map { item ->
                val head = item.asObject()
                // The JSON key status fills the state property here, as it does in the other
                // records that read status.
                SaveBranchHead(
                    branchName = SaveBranchName(head.string("branchName", 96)),
                    state = enumValue<SaveBranchState>(head.string("status", 64)),
                    headSnapshotId = head.nullableString("headSnapshotId", 128)?.let(::SaveSnapshotId),
                    lastKnownGoodSnapshotId = head.nullableString("lastKnownGoodSnapshotId", 128)?.let(::SaveSnapshotId),
                    revision = head.long("revision", 0L..Long.MAX_VALUE),
                    updatedAtEpochMillis = head.epoch("updatedAtEpochMillis"),
                )
            }
        )
    } catch (error: SaveClientProtocolException) {
        throw error
    } catch (error: Exception) {
        invalidResponse()
    }

    /**
     * Same shape as decodeVault: the root object is the upload intent.
     */
    fun decodeUploadIntent(bytes: ByteArray): SaveUploadIntent = try {
        bytes.parseJson().asObject().uploadIntent()
    } catch (error: SaveClientProtocolException) {
        throw error
    } catch (error: Exception) {
        invalidResponse()
    }

    /**
     * Upload credentials: the credential and each staging key are kept as wrapped opaque values,
     * and each allowed object pairs a reservation id with its byte ceiling and expected digest.
     */
    fun decodeUploadCredentials(bytes: ByteArray): SaveUploadCredentials = try {
        val root = bytes.parseJson().asObject()
        SaveUploadCredentials(
            intentId = SaveUploadIntentId(root.string("intentId", 128)),
            provider = root.string("provider", 128),
            credentialType = root.string("credentialType", 128),
            opaqueCredential = OpaqueStorageCredential(root.opaque("opaqueCredential", 65_536)),
            expiresAtEpochMillis = root.epoch("expiresAtEpochMillis"),
            allowedObjects = root.array("allowedObjects", 100_000).map { item ->
                val grant = item.asObject()
                // The digest string is read with 64 as its size figure, the length of a SHA-256 in
                // hex. A non-protocol exception from Sha256Digest.parse becomes invalidResponse().
                SaveUploadGrantObject(
                    reservationId = SaveObjectReservationId(grant.string("reservationId", 128)),
                    stagingObjectKey = OpaqueStagingObjectKey(grant.opaque("stagingObjectKey", 4096)),
                    maximumBytes = grant.long("maximumBytes", 0L..1_125_899_906_842_624L),
                    expectedSha256 = Sha256Digest.parse(grant.string("expectedSha256", 64)),
                )
            },
        )
    } catch (error: SaveClientProtocolException) {
        throw error
    } catch (error: Exception) {
        invalidResponse()
    }

    /**
     * One page of snapshots: items and size share the figure 100, totalItems is read as a long,
     * and page and totalPages are read as ints starting at 0.
     */
    fun decodeSnapshotPage(bytes: ByteArray): SaveSnapshotPage = try {
        val root = bytes.parseJson().asObject()
        SaveSnapshotPage(
            items = root.array("items", 100).map { it.asObject().snapshot() },
            page = root.int("page", 0..Int.MAX_VALUE),
            size = root.int("size", 1..100),
            totalItems = root.long("totalItems", 0L..Long.MAX_VALUE),
            totalPages = root.int("totalPages", 0..Int.MAX_VALUE),
        )
    } catch (error: SaveClientProtocolException) {
        throw error
    } catch (error: Exception) {
        invalidResponse()
    }

    /**
     * Export plan: ids, snapshots, files and download tickets arrive as separate arrays, and each
     * element is read by its own private reader.
     */
    fun decodeExportPlan(bytes: ByteArray): SaveExportPlan = try {
        val root = bytes.parseJson().asObject()
        SaveExportPlan(
            exportId = SaveExportId(root.string("exportId", 128)),
            vaultId = SaveVaultId(root.string("vaultId", 128)),
            state = enumValue<SaveExportState>(root.string("status", 64)),
            formatVersion = root.int("formatVersion", 1..Int.MAX_VALUE),
            gameId = GameId(root.string("gameId", 64)),
            playerId = root.string("playerId", 128),
            compatibilityGroup = root.string("compatibilityGroup", 128),
            saveProfileRevision = root.long("saveProfileRevision", 1L..Long.MAX_VALUE),
            snapshotIds = root.array("snapshotIds", 100).map {
                SaveSnapshotId(it.asString(128))
            },
            snapshots = root.array("snapshots", 100).map { it.asObject().exportSnapshot() },
            files = root.array("files", 100_000).map { it.asObject().exportFile() },
            downloadTickets = root.array("downloadTickets", 100).map {
                it.asObject().downloadTicket()
            },
            createdAtEpochMillis = root.epoch("createdAtEpochMillis"),
        )
    } catch (error: SaveClientProtocolException) {
        throw error
    } catch (error: Exception) {
        invalidResponse()
    }

    /**
     * Turns an error response into a SaveVaultFailure. The body is validated field by field, then
     * the HTTP status and server code decide the failure kind. Any validation miss, including an
     * unlisted status, surfaces as invalidResponse() rather than as a partly filled failure.
     */
    fun decodeError(status: Int, bytes: ByteArray, retryAfterHeader: String?): SaveVaultFailure {
        try {
            val root = bytes.parseJson().asObject()
            val code = root.string("code", 64)
            if (!code.matches(ERROR_CODE)) invalidResponse()
            // The body must carry a non-blank message; only its presence and content are checked
            // here.
            root.string("message", 4096).also { message -> if (message.isBlank()) invalidResponse() }
            val bodyRetryable = root.boolean("retryable")
            val bodyRetryAfter = root.nullableLong("retryAfterSeconds", 1L..86_400L)
            // Retry-After is accepted only as 1 to 5 digits, then narrowed to 1..86_400 seconds.
            // For example, "30" gives 30, "90000" passes the pattern but fails the range, "0"
            // fails the range, and a date form fails the pattern.
            val headerRetryAfter = retryAfterHeader?.let { value ->
                if (!value.matches(Regex("[0-9]{1,5}"))) invalidResponse()
                value.toLongOrNull()?.takeIf { it in 1L..86_400L } ?: invalidResponse()
            }
            // When body and header both give a delay they must agree: 30 and 30 is fine, but 30
            // and 60 rejects the whole response.
            if (bodyRetryAfter != null && headerRetryAfter != null && bodyRetryAfter != headerRetryAfter) invalidResponse()
            val requiredAction = root.nullableString("requiredAction", 64)?.also { action ->
                if (!action.matches(ERROR_CODE)) invalidResponse()
            }
            val correlationId = root.string("correlationId", 128)
            if (!correlationId.matches(SAFE_CORRELATION_ID)) invalidResponse()
            // An unrecognized code becomes the UNKNOWN constant when SaveVaultServerCode has one,
            // so a new server code does not by itself reject the response.
            val serverCode = enumValueOrUnknown<SaveVaultServerCode>(code)
            val failureKind = mapFailureKind(status, serverCode)
            // A failure is retryable only when the server says so and the mapped kind is in
            // RETRYABLE_FAILURES, so the body flag alone cannot make a kind outside that set
            // retryable.
            val retryable = bodyRetryable && failureKind in RETRYABLE_FAILURES
            // The body's delay wins and the header is only a fallback; both may be null, leaving
            // no delay.
            val retryAfterSeconds = bodyRetryAfter ?: headerRetryAfter
            return SaveVaultFailure(
                kind = failureKind,
                serverCode = serverCode,
                retryable = retryable,
                retryAfterSeconds = retryAfterSeconds,
                requiredAction = requiredAction?.let { enumValueOrUnknown<SaveVaultRequiredAction>(it) },
                correlationId = correlationId,
            )
        } catch (error: SaveClientProtocolException) {
            throw error
        } catch (error: Exception) {
            invalidResponse()
        }
    }

    /**
     * Vault record reader: the JSON key status fills state, the profile revision must start at 1,
     * and the vault revision may be 0.
     */
    private fun JsonObjectValue.vault(): SaveVault = SaveVault(
        vaultId = SaveVaultId(string("vaultId", 128)),
        gameId = GameId(string("gameId", 64)),
        playerId = string("playerId", 128),
        compatibilityGroup = string("compatibilityGroup", 128),
        saveProfileRevision = long("saveProfileRevision", 1L..Long.MAX_VALUE),
        state = enumValue<SaveVaultState>(string("status", 64)),
        revision = long("revision", 0L..Long.MAX_VALUE),
        createdAtEpochMillis = epoch("createdAtEpochMillis"),
        updatedAtEpochMillis = epoch("updatedAtEpochMillis"),
    )

    /**
     * Upload intent reader: result status, result snapshot, parent and error code are optional.
     * errorCode falls back to UNKNOWN, like the server codes in decodeError.
     */
    private fun JsonObjectValue.uploadIntent(): SaveUploadIntent = SaveUploadIntent(
        intentId = SaveUploadIntentId(string("intentId", 128)),
        vaultId = SaveVaultId(string("vaultId", 128)),
        reservedSnapshotId = SaveSnapshotId(string("reservedSnapshotId", 128)),
        state = enumValue<SaveUploadIntentState>(string("status", 64)),
        resultState = nullableString("resultStatus", 64)?.let { enumValue<SaveUploadResultState>(it) },
        resultSnapshotId = nullableString("resultSnapshotId", 128)?.let(::SaveSnapshotId),
        branchName = SaveBranchName(string("branchName", 96)),
        expectedHeadRevision = long("expectedHeadRevision", 0L..Long.MAX_VALUE),
        parentSnapshotId = nullableString("parentSnapshotId", 128)?.let(::SaveSnapshotId),
        manifestSha256 = Sha256Digest.parse(string("manifestSha256", 64)),
        totalBytes = long("totalBytes", 0L..1_125_899_906_842_624L),
        fileCount = int("fileCount", 1..100_000),
        expiresAtEpochMillis = epoch("expiresAtEpochMillis"),
        errorCode = nullableString("errorCode", 64)?.let { enumValueOrUnknown<SaveVaultServerCode>(it) },
        objects = array("objects", 100_000).map { item ->
            val reservation = item.asObject()
            // ordinal uses 0 until 100_000, which is 0 through 99_999, so fileCount's maximum of
            // 100_000 entries fits when they are numbered from zero.
            SaveObjectReservation(
                reservationId = SaveObjectReservationId(reservation.string("reservationId", 128)),
                ordinal = reservation.int("ordinal", 0 until 100_000),
                expectedSha256 = Sha256Digest.parse(reservation.string("expectedSha256", 64)),
                expectedSizeBytes = reservation.long("expectedSizeBytes", 0L..1_125_899_906_842_624L),
            )
        },
    )

    /**
     * Snapshot reader for pages: parent ids come as bare strings with 64 as the array figure, and
     * deletedAtEpochMillis stays null for a snapshot with no deletion time.
     */
    private fun JsonObjectValue.snapshot(): SaveSnapshot = SaveSnapshot(
        snapshotId = SaveSnapshotId(string("snapshotId", 128)),
        vaultId = SaveVaultId(string("vaultId", 128)),
        branchName = SaveBranchName(string("branchName", 96)),
        state = enumValue<SaveSnapshotState>(string("status", 64)),
        health = enumValue<SaveSnapshotHealth>(string("healthStatus", 64)),
        serverRevision = long("serverRevision", 1L..Long.MAX_VALUE),
        totalBytes = long("totalBytes", 0L..1_125_899_906_842_624L),
        fileCount = int("fileCount", 1..100_000),
        parentSnapshotIds = array("parentSnapshotIds", 64).map {
            SaveSnapshotId(it.asString(128))
        },
        locked = boolean("locked"),
        retentionClass = enumValue<SaveRetentionClass>(string("retentionClass", 64)),
        createdAtEpochMillis = epoch("createdAtEpochMillis"),
        deletedAtEpochMillis = nullableLong("deletedAtEpochMillis", 1L..32_503_680_000_000L),
    )

    /**
     * Download ticket reader: the ticket has one credential of its own, and each object adds its
     * own opaque read handle, digest and size.
     */
    private fun JsonObjectValue.downloadTicket(): SaveDownloadTicket = SaveDownloadTicket(
        ticketId = SaveDownloadTicketId(string("ticketId", 128)),
        snapshotId = SaveSnapshotId(string("snapshotId", 128)),
        provider = string("provider", 128),
        credentialType = string("credentialType", 128),
        opaqueCredential = OpaqueStorageCredential(opaque("opaqueCredential", 65_536)),
        expiresAtEpochMillis = epoch("expiresAtEpochMillis"),
        objects = array("objects", 100_000).map { item ->
            val download = item.asObject()
            SaveDownloadObject(
                objectId = SaveObjectId(download.string("objectId", 128)),
                opaqueReadHandle = OpaqueObjectReadHandle(
                    download.opaque("opaqueReadHandle", 65_536),
                ),
                sha256 = Sha256Digest.parse(download.string("sha256", 64)),
                sizeBytes = download.long("sizeBytes", 0L..1_125_899_906_842_624L),
            )
        },
    )

    /**
     * Export form of a snapshot: unlike snapshot(), it carries the manifest digest and source
     * device but no vault id, lock flag, retention class or deletion time.
     */
    private fun JsonObjectValue.exportSnapshot(): SaveExportSnapshot = SaveExportSnapshot(
        snapshotId = SaveSnapshotId(string("snapshotId", 128)),
        branchName = SaveBranchName(string("branchName", 96)),
        state = enumValue<SaveSnapshotState>(string("status", 64)),
        health = enumValue<SaveSnapshotHealth>(string("healthStatus", 64)),
        serverRevision = long("serverRevision", 1L..Long.MAX_VALUE),
        manifestSha256 = Sha256Digest.parse(string("manifestSha256", 64)),
        totalBytes = long("totalBytes", 0L..1_125_899_906_842_624L),
        fileCount = int("fileCount", 1..100_000),
        parentSnapshotIds = array("parentSnapshotIds", 64).map {
            SaveSnapshotId(it.asString(128))
        },
        sourceDeviceId = string("sourceDeviceId", 128),
        createdAtEpochMillis = epoch("createdAtEpochMillis"),
    )

    /**
     * One file of an export; the relative path goes through PortableRelativePath.parse, and any
     * non-protocol exception it throws ends up as invalidResponse().
     */
    private fun JsonObjectValue.exportFile(): SaveExportFile = SaveExportFile(
        snapshotId = SaveSnapshotId(string("snapshotId", 128)),
        relativePath = PortableRelativePath.parse(string("relativePath", 4096)),
        kind = enumValue<SaveManifestEntryKind>(string("kind", 64)),
        sha256 = Sha256Digest.parse(string("sha256", 64)),
        sizeBytes = long("sizeBytes", 0L..1_125_899_906_842_624L),
        objectId = SaveObjectId(string("objectId", 128)),
    )

    /**
     * Branch order matters. A 401, or an AUTH_REQUIRED code under any status, wins first. A 403 is
     * RECENT_AUTHENTICATION_REQUIRED only with RECENT_AUTH_REQUIRED, and FORBIDDEN otherwise. For
     * example, 403 with AUTH_REQUIRED gives AUTHORIZATION_REQUIRED, 502 gives SERVICE_UNAVAILABLE,
     * and an unlisted status such as 422 or 302 is an invalid response.
     */
    private fun mapFailureKind(status: Int, code: SaveVaultServerCode): SaveVaultFailureKind = when {
        status == 401 || code == SaveVaultServerCode.AUTH_REQUIRED -> SaveVaultFailureKind.AUTHORIZATION_REQUIRED
        status == 403 && code == SaveVaultServerCode.RECENT_AUTH_REQUIRED ->
            SaveVaultFailureKind.RECENT_AUTHENTICATION_REQUIRED
        status == 400 -> SaveVaultFailureKind.INVALID_REQUEST
        status == 403 -> SaveVaultFailureKind.FORBIDDEN
        status == 404 -> SaveVaultFailureKind.RESOURCE_NOT_FOUND
        status == 409 -> SaveVaultFailureKind.CONFLICT
        status == 413 -> SaveVaultFailureKind.REQUEST_TOO_LARGE
        status == 429 -> SaveVaultFailureKind.RATE_LIMITED
        status >= 500 -> SaveVaultFailureKind.SERVICE_UNAVAILABLE
        else -> invalidResponse()
    }

    /**
     * Strict lookup by exact, case-sensitive constant name; a name with no match is an invalid
     * response.
     */
    private inline fun <reified T : Enum<T>> enumValue(name: String): T =
        enumValues<T>().firstOrNull { it.name == name } ?: invalidResponse()

    // Names the client does not know map to the enum's UNKNOWN constant.
    private inline fun <reified T : Enum<T>> enumValueOrUnknown(name: String): T =
        enumValues<T>().firstOrNull { it.name == name }
            ?: enumValues<T>().firstOrNull { it.name == "UNKNOWN" }
            ?: invalidResponse()

    /**
     * Serializes into memory, and the writer is closed by use before the text is read. Gson's
     * close throws if the block left an object or array open, so an unbalanced encoder fails
     * instead of returning truncated JSON.
     */
    private fun jsonBytes(block: (com.google.gson.stream.JsonWriter) -> Unit): ByteArray {
        val output = StringWriter()
        JsonWriter(output).use { writer ->
            writer.setSerializeNulls(true)
            block(writer)
        }
        // The finished JSON text is encoded as UTF-8 bytes for the request body.
        return output.toString().toByteArray(StandardCharsets.UTF_8)
    }

    /**
     * Writes either null or the string, so an optional id takes one call instead of a branch at
     * each call site.
     */
    private fun com.google.gson.stream.JsonWriter.nullable(value: String?) {
        if (value == null) nullValue() else value(value)
    }
}
