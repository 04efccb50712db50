/*
 * Runs cloud save operations against the save-vault API. It checks service status and
 * capabilities, opens a vault and verifies its profile, creates and resumes upload intents, and
 * exports one snapshot into app-private download staging. Each operation reaches inspectService,
 * directly or through availability, so each call reads the server status again. Heads, snapshot
 * listings, upload intents, finalized intents and export plans are compared field by field with
 * the local binding or authorization before use, and mismatches come back as result values rather
 * than exceptions. Intents from createUploadIntentForResume are later passed to
 * resumeUploadAndFinalize, and both match reservation ordinals against the captured files sorted
 * by relative path.
 */
package com.caltania.winns.backup.save

import android.content.Context
import com.caltania.BuildConfig
import com.caltania.winns.backup.loadCloudBrokerConfig
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.save.LocalSaveBlobStore
import dev.obnofen.core.backup.save.SaveFile
import dev.obnofen.core.domain.catalog.GameSaveMetadata
import dev.obnofen.core.domain.catalog.SaveLocationResolution
import dev.obnofen.core.model.GameId
import dev.obnofen.data.cloudauth.AndroidWinnsBearerSessionStore
import dev.obnofen.data.saveclient.CreateSaveExportRequest
import dev.obnofen.data.saveclient.CreateSaveUploadIntentRequest
import dev.obnofen.data.saveclient.CreateSaveVaultRequest
import dev.obnofen.data.saveclient.HttpSaveVaultApi
import dev.obnofen.data.saveclient.SaveBranchName
import dev.obnofen.data.saveclient.SaveDownloadObject
import dev.obnofen.data.saveclient.SaveIdempotencyKey
import dev.obnofen.data.saveclient.SaveExportPlan
import dev.obnofen.data.saveclient.SaveManifestFile
import dev.obnofen.data.saveclient.SaveObjectId
import dev.obnofen.data.saveclient.SaveSnapshot
import dev.obnofen.data.saveclient.SaveSnapshotManifestRequest
import dev.obnofen.data.saveclient.SaveSnapshotState
import dev.obnofen.data.saveclient.SaveUploadIntent
import dev.obnofen.data.saveclient.SaveUploadIntentState
import dev.obnofen.data.saveclient.SaveVaultApi
import dev.obnofen.data.saveclient.SaveVaultBearerTokenProvider
import dev.obnofen.data.saveclient.SaveVaultFailureKind
import dev.obnofen.data.saveclient.SaveVaultNetworkPolicy
import dev.obnofen.data.saveclient.SaveVaultResult
import dev.obnofen.data.saveoss.AliyunOssSaveTransferClient
import dev.obnofen.data.saveoss.OssCloudSaveCoordinator
import dev.obnofen.data.saveoss.OssCloudSaveDownloadFlowResult
import dev.obnofen.data.saveoss.OssCloudSaveUploadFlowResult
import dev.obnofen.data.saveoss.OssEndpointSetting
import dev.obnofen.data.saveoss.OssSaveDownloadResult

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Intent states in which resumeUploadAndFinalize still hands objects to the transfer flow. A state
 * found in none of the three sets is rejected as UPLOAD_INTENT_MISMATCH.
 */
private val UPLOADABLE_INTENT_STATES = setOf(
    SaveUploadIntentState.RESERVED,
    SaveUploadIntentState.UPLOADING,
    SaveUploadIntentState.WAITING_RETRY
)

/**
 * Intents already in one of these states are reported as completed without uploading. A flow
 * result that claims completion must also land in one of these states.
 */
private val COMPLETED_INTENT_STATES = setOf(
    SaveUploadIntentState.READY,
    SaveUploadIntentState.READY_CONFLICT,
    SaveUploadIntentState.QUARANTINED
)

/**
 * In these states the intent is returned as RemotePending and nothing is uploaded.
 */
private val REMOTE_PENDING_INTENT_STATES = setOf(
    SaveUploadIntentState.VERIFYING,
    SaveUploadIntentState.FINALIZING
)

/**
 * Only snapshots in these states may be exported for download; any other state gets
 * SNAPSHOT_NOT_DOWNLOADABLE.
 */
private val DOWNLOADABLE_SNAPSHOT_STATES = setOf(
    SaveSnapshotState.READY,
    SaveSnapshotState.READY_CONFLICT
)

/**
 * inspectService reports these failure kinds as AUTHENTICATION_REQUIRED instead of
 * SERVER_UNAVAILABLE.
 */
private val AUTHENTICATION_FAILURES = setOf(
    SaveVaultFailureKind.AUTHORIZATION_REQUIRED,
    SaveVaultFailureKind.RECENT_AUTHENTICATION_REQUIRED
)

/**
 * openVerifiedProfile requires exactly one head on this branch.
 */
private val MAIN_BRANCH = SaveBranchName("main")

/**
 * Matches a server intent against the local authorization. It checks vault, wire manifest digest,
 * declared total bytes and counts, then each reservation against the file at its ordinal. files
 * must be the captured files sorted by relative path, because ordinals index that list. With three
 * files, ordinals 0 to 2 resolve and an ordinal of 3 fails the match.
 */
private fun intentMatchesAuthorization(
    intent: SaveUploadIntent,
    authorization: OssCapturedSnapshotAuthorization,
    files: List<SaveFile>
): Boolean {
    return intent.vaultId == authorization.vaultId &&
        intent.manifestSha256 == authorization.wireManifestSha256 &&
        intent.totalBytes == authorization.snapshot.manifest.declaredBytes &&
        intent.fileCount == files.size &&
        intent.objects.size == files.size &&
        intent.objects.all { reservation ->
            val file = files.getOrNull(reservation.ordinal)
            // getOrNull turns an out-of-range ordinal into a mismatch instead of an exception.
            file != null &&
                reservation.expectedSizeBytes == file.sizeBytes &&
                reservation.expectedSha256 == file.sha256
        }
}

/**
 * Validates an export plan in stages. First the plan header is checked against the binding and the
 * requested snapshot. Next the exported snapshot record is compared field by field with the listed
 * one. Finally every file path must lie under a planned rule, and the recomputed manifest digest
 * must equal the exported one.
 */
private fun exportMatches(
    profile: ServerVerifiedSaveProfileBinding,
    snapshot: SaveSnapshot,
    export: SaveExportPlan
): Boolean {
    // The plan must name exactly this one snapshot, carry one snapshot record and one download
    // ticket, and list at least one file.
    if (export.vaultId != profile.vaultId ||
        export.gameId != profile.gameId ||
        export.compatibilityGroup != profile.compatibilityGroup ||
        export.saveProfileRevision != profile.profileRevision ||
        export.snapshotIds != listOf(snapshot.snapshotId) ||
        export.snapshots.size != 1 ||
        export.downloadTickets.size != 1 ||
        export.files.isEmpty()
    ) {
        return false
    }
    // single() cannot throw here because the size was checked to be 1 above.
    val exported = export.snapshots.single()
    if (exported.snapshotId != snapshot.snapshotId ||
        exported.branchName != snapshot.branchName ||
        exported.state != snapshot.state ||
        exported.health != snapshot.health ||
        exported.serverRevision != snapshot.serverRevision ||
        exported.totalBytes != snapshot.totalBytes ||
        exported.fileCount != snapshot.fileCount ||
        exported.parentSnapshotIds != snapshot.parentSnapshotIds ||
        exported.createdAtEpochMillis != snapshot.createdAtEpochMillis
    ) {
        return false
    }
    // Bare hex digests of the rule ids, compared with the second path segment below.
    val plannedRules = profile.plannedRuleIds
        .map { Sha256Digest.ofBytes(it.toByteArray(Charsets.UTF_8)).value }
        .toSet()
    // A path such as rules/<digest>/save.dat splits into three parts and passes when the digest is
    // planned. rules/<digest> alone has only two parts and fails.
    val filesStayInPlannedRules = export.files.all { file ->
        val parts = file.relativePath.value.split('/')
        parts.size >= 3 && parts[0] == "rules" && parts[1] in plannedRules
    }
    if (!filesStayInPlannedRules) return false
    // The digest is rebuilt from the plan's own file entries, keeping their kinds as sent, so a
    // file list that does not hash to the exported manifest digest fails. A list that canonical
    // refuses also counts as a mismatch.
    return try {
        SaveSnapshotManifestRequest.canonical(
            export.files.map { file ->
                SaveManifestFile(
                    relativePath = file.relativePath,

                    kind = file.kind,
                    sizeBytes = file.sizeBytes,
                    sha256 = file.sha256
                )
            }
        ).manifestSha256 == exported.manifestSha256
    } catch (e: IllegalArgumentException) {
        false
    }
}

/**
 * Compares every identifying field of two intents except state; the finalized intent's state is
 * checked separately against the completed states.
 */
private fun sameIntentIdentity(first: SaveUploadIntent, second: SaveUploadIntent): Boolean {
    return first.intentId == second.intentId &&
        first.vaultId == second.vaultId &&
        first.reservedSnapshotId == second.reservedSnapshotId &&
        first.branchName == second.branchName &&
        first.expectedHeadRevision == second.expectedHeadRevision &&
        first.parentSnapshotId == second.parentSnapshotId &&
        first.manifestSha256 == second.manifestSha256 &&
        first.totalBytes == second.totalBytes &&
        first.fileCount == second.fileCount &&
        first.expiresAtEpochMillis == second.expiresAtEpochMillis &&
        first.objects == second.objects
}

/** Connects the save-vault API with the OSS transfer flow and app-private download staging. */
internal class OssCloudSaveAppBridge(private val api: SaveVaultApi, private val flow: AppOssCloudSaveFlow, private val downloadTargets: AppPrivateOssDownloadTargetStore) {
    companion object {
        /**
         * Returns null when no broker configuration loads. Bearer tokens are passed as a method
         * reference on the session store rather than as a fixed token.
         */
        fun fromAppConfiguration(context: Context): OssCloudSaveAppBridge? { val app = context.applicationContext!!; val config = loadCloudBrokerConfig(app) ?: return null; val sessions = AndroidWinnsBearerSessionStore(app); return create(app, config.baseUrl, sessions::currentBearerToken) }
        /**
         * Debug builds may reach a loopback HTTP server, while every other build is held to HTTPS.
         * A debug loopback broker also serves the presigned object URLs.
         */
        fun create(context: Context, baseUrl: String, bearerTokens: SaveVaultBearerTokenProvider): OssCloudSaveAppBridge { val api = HttpSaveVaultApi(baseUrl, bearerTokens, if (BuildConfig.DEBUG) SaveVaultNetworkPolicy.DEBUG_LOOPBACK_HTTP else SaveVaultNetworkPolicy.HTTPS_ONLY); val endpoint = if (BuildConfig.DEBUG && baseUrl.startsWith("http://")) OssEndpointSetting.debugLoopback(baseUrl) else OssEndpointSetting.OFFICIAL; val coordinator = OssCloudSaveCoordinator(api, AliyunOssSaveTransferClient(endpoint = endpoint)); return OssCloudSaveAppBridge(api, CoordinatorAppOssCloudSaveFlow(coordinator), AppPrivateOssDownloadTargetStore(context)) }
    }
    /**
     * Opens a vault and verifies the profile in this order: service status and the createVault
     * capability, createVault with the idempotency key, profile verification of the returned
     * vault, heads, then snapshots. A server failure at any step returns ServerFailed there, and
     * the later steps are not attempted.
     */
    suspend fun openVerifiedProfile(gameId: GameId, playerId: String, compatibilityGroup: String, metadata: GameSaveMetadata, resolution: SaveLocationResolution, idempotencyKey: SaveIdempotencyKey): OssCloudSaveProfileOpenResult {
        when (val service = inspectService()) { is OssCloudSaveServiceInspection.Unavailable -> return OssCloudSaveProfileOpenResult.Unavailable(service.reason); is OssCloudSaveServiceInspection.Available -> if (!service.status.capabilities.createVault) return OssCloudSaveProfileOpenResult.Unavailable(OssCloudSaveUnavailableReason.OPERATION_DISABLED) }
        val vault = when (val created = api.createVault(idempotencyKey.value, CreateSaveVaultRequest(gameId, playerId, compatibilityGroup))) { is SaveVaultResult.Success -> created.value; is SaveVaultResult.Failure -> return OssCloudSaveProfileOpenResult.ServerFailed(created.failure) }
        val binding = when (val verified = ServerVerifiedSaveProfileBinding.verify(gameId, vault, metadata, resolution)) { is OssSaveProfileVerificationResult.Verified -> verified.binding; is OssSaveProfileVerificationResult.Rejected -> return OssCloudSaveProfileOpenResult.Rejected(verified.reason) }
        val initialHeads = when (val heads = api.heads(vault.vaultId)) { is SaveVaultResult.Success -> heads.value; is SaveVaultResult.Failure -> return OssCloudSaveProfileOpenResult.ServerFailed(heads.failure) }
        // A heads reply that names another vault is reported as LOCATION_PLAN_NOT_VERIFIED, the
        // same reason used for unverified location plans.
        if (initialHeads.vaultId != vault.vaultId) return OssCloudSaveProfileOpenResult.Rejected(OssSaveProfileRejection.LOCATION_PLAN_NOT_VERIFIED)
        // singleOrNull rejects both a missing main head and a duplicated main head.
        val mainHead = initialHeads.heads.singleOrNull { it.branchName == MAIN_BRANCH } ?: return OssCloudSaveProfileOpenResult.Rejected(OssSaveProfileRejection.LOCATION_PLAN_NOT_VERIFIED)
        // Only the first page is read, page 0 with at most 50 snapshots.
        val listed = when (val snapshots = api.snapshots(vault.vaultId, page = 0, size = 50)) { is SaveVaultResult.Success -> snapshots.value.items; is SaveVaultResult.Failure -> return OssCloudSaveProfileOpenResult.ServerFailed(snapshots.failure) }
        // A single listed snapshot from another vault rejects the whole open.
        if (listed.any { it.vaultId != vault.vaultId }) return OssCloudSaveProfileOpenResult.Rejected(OssSaveProfileRejection.LOCATION_PLAN_NOT_VERIFIED)
        return OssCloudSaveProfileOpenResult.Opened(OssCloudSaveProfileSession(binding = binding, mainHead = mainHead, snapshots = listed))
    }
    suspend fun inspectService(): OssCloudSaveServiceInspection {
        // Failures are mapped by kind: authentication kinds, unsupported protocol, and everything
        // else as SERVER_UNAVAILABLE. Any other thrown exception also becomes SERVER_UNAVAILABLE,
        // with no failure attached. CancellationException is rethrown so coroutine cancellation
        // still propagates.
        val status = try { when (val result = api.status()) { is SaveVaultResult.Failure -> return OssCloudSaveServiceInspection.Unavailable(when (result.failure.kind) { in AUTHENTICATION_FAILURES -> OssCloudSaveUnavailableReason.AUTHENTICATION_REQUIRED; SaveVaultFailureKind.UNSUPPORTED_PROTOCOL -> OssCloudSaveUnavailableReason.PROTOCOL_UNSUPPORTED; else -> OssCloudSaveUnavailableReason.SERVER_UNAVAILABLE }, result.failure); is SaveVaultResult.Success -> result.value } } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) { return OssCloudSaveServiceInspection.Unavailable(OssCloudSaveUnavailableReason.SERVER_UNAVAILABLE) }
        // The minimum protocol version must be exactly 1, so a value of 2 reports
        // PROTOCOL_UNSUPPORTED. Storage is available only for provider ALIYUN_OSS with status
        // ENABLED_PRESIGNED_V4. The same provider with DISABLED_UNCONFIGURED reports
        // OSS_NOT_CONFIGURED, and any other pair reports OSS_NOT_ENABLED. Capability flags and
        // quota are copied into Available together with the full status.
        if (status.minimumProtocolVersion != 1) return OssCloudSaveServiceInspection.Unavailable(OssCloudSaveUnavailableReason.PROTOCOL_UNSUPPORTED); if (status.capabilities.storageProvider == "ALIYUN_OSS" && status.capabilities.storageStatus == "ENABLED_PRESIGNED_V4") return OssCloudSaveServiceInspection.Available(createVaultAvailable = status.capabilities.createVault, uploadAvailable = status.capabilities.upload, downloadAvailable = status.capabilities.download, exportAvailable = status.capabilities.`export`, quotaLimitBytes = status.quota.limitBytes, quotaUsedBytes = status.quota.usedBytes, status = status); return OssCloudSaveServiceInspection.Unavailable(if (status.capabilities.storageProvider == "ALIYUN_OSS" && status.capabilities.storageStatus == "DISABLED_UNCONFIGURED") OssCloudSaveUnavailableReason.OSS_NOT_CONFIGURED else OssCloudSaveUnavailableReason.OSS_NOT_ENABLED)
    }
    suspend fun availability(profile: ServerVerifiedSaveProfileBinding, operation: OssCloudSaveOperation): OssCloudSaveAvailability {
        // require throws IllegalArgumentException for a profile revision of 0 or below, or for no
        // planned rules, before any network call. Otherwise the service must be available and the
        // requested operation's flag set. The returned status carries the limits that callers
        // check.
        require(profile.profileRevision > 0L && profile.plannedRuleIds.isNotEmpty()); when (val inspection = inspectService()) { is OssCloudSaveServiceInspection.Unavailable -> return OssCloudSaveAvailability.Unavailable(inspection.reason, inspection.serverFailure); is OssCloudSaveServiceInspection.Available -> { val enabled = when (operation) { OssCloudSaveOperation.UPLOAD -> inspection.uploadAvailable; OssCloudSaveOperation.DOWNLOAD -> inspection.downloadAvailable }; if (!enabled) return OssCloudSaveAvailability.Unavailable(OssCloudSaveUnavailableReason.OPERATION_DISABLED); return OssCloudSaveAvailability.Available(operation, inspection.status) } }
    }

    internal suspend fun createUploadIntentForResume(authorization: OssCapturedSnapshotAuthorization, idempotencyKey: SaveIdempotencyKey, branchName: SaveBranchName, expectedHeadRevision: Long, quarantineRequested: Boolean): OssCloudSaveUploadIntentResult {
        // Snapshots with more than one parent are rejected; with no parent the request carries
        // null. Limits come from the status just fetched: a limit of 100 files rejects a 101-file
        // manifest, as does any total or single file above its byte limit. The created intent must
        // echo the branch, expected head revision and parent. It must then match the path-sorted
        // local files through intentMatchesAuthorization.
        val available = availability(authorization.profile, OssCloudSaveOperation.UPLOAD); if (available is OssCloudSaveAvailability.Unavailable) return OssCloudSaveUploadIntentResult.Unavailable(available); val status = (available as OssCloudSaveAvailability.Available).status; val manifest = authorization.snapshot.manifest; if (manifest.parentSnapshotIds.size > 1) return OssCloudSaveUploadIntentResult.Rejected(OssCloudSaveRequestRejection.MULTI_PARENT_UPLOAD_UNSUPPORTED); val wireManifest = authorization.wireManifest; val limits = status.limits; if (wireManifest.files.size > limits.maxFilesPerSnapshot || wireManifest.expectedTotalBytes > limits.maxSnapshotBytes || wireManifest.files.any { it.sizeBytes > limits.maxObjectBytes }) return OssCloudSaveUploadIntentResult.Rejected(OssCloudSaveRequestRejection.SNAPSHOT_LIMIT_EXCEEDED); val request = CreateSaveUploadIntentRequest(branchName, expectedHeadRevision, manifest.parentSnapshotIds.singleOrNull(), quarantineRequested, wireManifest); val intent = when (val result = api.createUploadIntent(authorization.vaultId, idempotencyKey.value, request)) { is SaveVaultResult.Failure -> return OssCloudSaveUploadIntentResult.ServerFailed(result.failure); is SaveVaultResult.Success -> result.value }; if (intent.branchName != branchName || intent.expectedHeadRevision != expectedHeadRevision || intent.parentSnapshotId != manifest.parentSnapshotIds.singleOrNull()) return OssCloudSaveUploadIntentResult.Rejected(OssCloudSaveRequestRejection.SERVER_RESPONSE_MISMATCH); val orderedLocal = manifest.files.sortedBy { it.relativePath.value }; return if (!intentMatchesAuthorization(intent, authorization, orderedLocal)) OssCloudSaveUploadIntentResult.Rejected(OssCloudSaveRequestRejection.UPLOAD_INTENT_MISMATCH) else OssCloudSaveUploadIntentResult.Created(intent)
    }
    suspend fun resumeUploadAndFinalize(authorization: OssCapturedSnapshotAuthorization, intent: SaveUploadIntent, blobs: LocalSaveBlobStore): OssCloudSaveAppUploadResult {
        // Upload availability is checked again on every resume; the intent itself is validated in
        // the private step.
        val available = availability(authorization.profile, OssCloudSaveOperation.UPLOAD); if (available is OssCloudSaveAvailability.Unavailable) return OssCloudSaveAppUploadResult.Unavailable(available); return resumeUploadAndFinalizeAfterCapabilityCheck(authorization, intent, blobs)
    }
    /** Exports one snapshot and stages its verified objects into app-private download targets. */
    suspend fun exportDownloadToPrivateStaging(profile: ServerVerifiedSaveProfileBinding, snapshot: SaveSnapshot): OssCloudSaveManifestDownloadResult {
        // A snapshot from another vault gets SNAPSHOT_PROFILE_MISMATCH even if export is off.
        // Export being disabled and a non-downloadable state both get SNAPSHOT_NOT_DOWNLOADABLE.
        // The transfer runs on Dispatchers.IO. Each file the flow asks for opens an app-private
        // target, which is recorded in staged by object id; a target that fails to open hands null
        // back to the flow.
        val available = availability(profile, OssCloudSaveOperation.DOWNLOAD); if (available is OssCloudSaveAvailability.Unavailable) return OssCloudSaveManifestDownloadResult.Unavailable(available); val status = (available as OssCloudSaveAvailability.Available).status; if (!status.capabilities.`export` || snapshot.vaultId != profile.vaultId || snapshot.state !in DOWNLOADABLE_SNAPSHOT_STATES) return OssCloudSaveManifestDownloadResult.Rejected(if (snapshot.vaultId != profile.vaultId) OssCloudSaveRequestRejection.SNAPSHOT_PROFILE_MISMATCH else OssCloudSaveRequestRejection.SNAPSHOT_NOT_DOWNLOADABLE); val plan = when (val result = api.createExport(profile.vaultId, CreateSaveExportRequest(listOf(snapshot.snapshotId)))) { is SaveVaultResult.Failure -> return OssCloudSaveManifestDownloadResult.ServerFailed(result.failure); is SaveVaultResult.Success -> result.value }; if (!exportMatches(profile, snapshot, plan)) return OssCloudSaveManifestDownloadResult.Rejected(OssCloudSaveRequestRejection.SERVER_RESPONSE_MISMATCH); val ticket = plan.downloadTickets.single(); val staged = LinkedHashMap<SaveObjectId, AppPrivateOssDownloadTarget>(); val transfer = withContext(Dispatchers.IO) { flow.downloadAndVerify(ticket) { file -> try { downloadTargets.open(vaultId = profile.vaultId, snapshotId = snapshot.snapshotId, objectId = file.objectId, sizeBytes = file.sizeBytes, sha256 = file.sha256).also { staged[file.objectId] = it } } catch (_: Exception) { null } } }
        // A completed download must cover exactly the ticket's object ids, and staged must hold
        // the same ids. Each target is then promoted. The return inside mapValues exits the whole
        // function with LocalStorageFailed when promotion throws, yields null, or disagrees with a
        // Verified receipt on digest or size. Files are ordered by relative path and paired with
        // their receipts by object id.
        val download = when (transfer) { is OssCloudSaveDownloadFlowResult.Completed -> transfer; else -> return OssCloudSaveManifestDownloadResult.TransferFailed(transfer) }; if (download.objects.keys != ticket.objects.map(SaveDownloadObject::objectId).toSet() || staged.keys != download.objects.keys) return OssCloudSaveManifestDownloadResult.Rejected(OssCloudSaveRequestRejection.SERVER_RESPONSE_MISMATCH); val receipts = download.objects.mapValues { (objectId, receipt) -> val target = staged[objectId]; val promoted = try { target?.promoteVerified() } catch (cancelled: CancellationException) { throw cancelled } catch (_: Exception) { null }; if (promoted == null || receipt !is OssSaveDownloadResult.Verified || promoted.sha256 != receipt.sha256 || promoted.sizeBytes != receipt.sizeBytes) return OssCloudSaveManifestDownloadResult.LocalStorageFailed; promoted }; val exportSnapshot = plan.snapshots.single(); val verifiedFiles = plan.files.sortedBy { it.relativePath.value }.map { file -> AppPrivateManifestBoundOssFile(file, receipts.getValue(file.objectId)) }; return OssCloudSaveManifestDownloadResult.Staged(AppPrivateManifestBoundOssDownload(plan.vaultId, plan.gameId, snapshot.snapshotId, plan.saveProfileRevision, exportSnapshot.manifestSha256, verifiedFiles))
    }
    private suspend fun resumeUploadAndFinalizeAfterCapabilityCheck(authorization: OssCapturedSnapshotAuthorization, intent: SaveUploadIntent, blobs: LocalSaveBlobStore): OssCloudSaveAppUploadResult {
        // The intent must match the authorization before its state is routed as completed, remote
        // pending, uploadable or rejected. After the flow runs, a Completed result is accepted
        // only if its intent is in a completed state, still matches the authorization and keeps
        // the original identity. Any other flow result is returned wrapped in Flow.
        val orderedLocal = authorization.snapshot.manifest.files.sortedBy { it.relativePath.value }; if (!intentMatchesAuthorization(intent, authorization, orderedLocal)) return OssCloudSaveAppUploadResult.Rejected(OssCloudSaveRequestRejection.UPLOAD_INTENT_MISMATCH); if (intent.state in COMPLETED_INTENT_STATES) return OssCloudSaveAppUploadResult.Flow(OssCloudSaveUploadFlowResult.Completed(intent)); if (intent.state in REMOTE_PENDING_INTENT_STATES) return OssCloudSaveAppUploadResult.RemotePending(intent); if (intent.state !in UPLOADABLE_INTENT_STATES) return OssCloudSaveAppUploadResult.Rejected(OssCloudSaveRequestRejection.UPLOAD_INTENT_MISMATCH)
        // Each reservation points at its file by ordinal in the path-sorted manifest.
        val sources = intent.objects.associate { reservation -> reservation.reservationId to LocalBlobBackedSaveFileSource(orderedLocal[reservation.ordinal], blobs) }; val result = flow.uploadAndFinalize(intent, sources); if (result is OssCloudSaveUploadFlowResult.Completed && (result.intent.state !in COMPLETED_INTENT_STATES || !intentMatchesAuthorization(result.intent, authorization, orderedLocal) || !sameIntentIdentity(intent, result.intent))) return OssCloudSaveAppUploadResult.Rejected(OssCloudSaveRequestRejection.SERVER_RESPONSE_MISMATCH); return OssCloudSaveAppUploadResult.Flow(result)
    }
}
