/*
 * Prepares and runs cloud save uploads and restores for the signed-in account in two steps.
 * prepare checks the account, membership and local profile, then stores a pending operation
 * descriptor. resumeOperation repeats those checks, takes the save runtime lease and executes the
 * operation. Execution opens the server-verified profile and pins a checkpoint (vault, profile
 * revision, snapshot id, expected head), so repeated resumes aim at the same state. An upload then
 * captures and sends a local snapshot; a restore downloads the remote snapshot and publishes it
 * atomically. Results are Succeeded, Failed (marked terminal in the store) or Deferred (left
 * pending), each with a BackupIssue.
 */
package com.caltania.winns.backup.save

import android.content.Context
import com.caltania.winns.membership.AndroidMembershipPort
import dev.obnofen.core.backup.CaptureGroupId
import dev.obnofen.core.backup.DeviceId
import dev.obnofen.core.backup.SaveSnapshotId
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.repository.RecordExpectation
import dev.obnofen.core.backup.repository.RepositoryRead
import dev.obnofen.core.backup.repository.RepositoryWrite
import dev.obnofen.core.backup.save.SaveSnapshotRecord
import dev.obnofen.core.domain.CloudMembershipGate
import dev.obnofen.core.domain.MembershipException
import dev.obnofen.core.model.GameId
import dev.obnofen.data.backup.FileBackupRepositories
import dev.obnofen.data.backup.FileLocalSaveBlobStore
import dev.obnofen.data.cloudauth.AndroidWinnsBearerSessionStore
import dev.obnofen.data.cloudauth.WinnsAccountState
import dev.obnofen.data.save.authorization.SaveAuthorizationPurpose
import dev.obnofen.data.save.capture.SaveCaptureExecutor
import dev.obnofen.data.save.capture.SaveCaptureRequest
import dev.obnofen.data.save.capture.SaveCaptureResult
import dev.obnofen.data.saveclient.SaveBranchName
import dev.obnofen.data.saveclient.SaveIdempotencyKey
import dev.obnofen.data.saveclient.SaveSnapshot
import dev.obnofen.data.saveclient.SaveSnapshotState
import dev.obnofen.data.saveclient.SaveVaultFailure
import dev.obnofen.data.saveoss.OssCloudSaveDownloadFlowResult
import dev.obnofen.data.saveoss.OssCloudSaveUploadFlowResult
import dev.obnofen.feature.backup.BackupIssue
import dev.obnofen.feature.backup.OssSaveCandidatesReadResult
import dev.obnofen.feature.backup.OssSaveGameUi
import java.nio.file.Path
import java.util.concurrent.CancellationException

/** Runs the membership check; returns null when it passes, otherwise the issue to report. */
internal suspend fun ossMembershipIssue(check: suspend () -> Unit): BackupIssue? =
    try {
        check()
        null
    } catch (error: CancellationException) {
        // Coroutine cancellation is rethrown rather than turned into an issue; this catch must
        // stay before the general Exception catch, which would otherwise absorb it.
        throw error
    } catch (error: MembershipException) {
        ossMembershipIssueForCode(error.code)
    } catch (_: Exception) {
        // Any other failure of the check, such as an I/O error, is reported as membership
        // unavailable instead of propagating to the caller.
        BackupIssue.MEMBERSHIP_UNAVAILABLE
    }

/**
 * Unknown codes fall back to MEMBERSHIP_UNAVAILABLE; for example "ACCOUNT_CHANGED" asks for a new
 * login, while an empty or unexpected code does not.
 */
internal fun ossMembershipIssueForCode(code: String): BackupIssue =
    when (code) {
        "AUTH_REQUIRED", "ACCOUNT_CHANGED" -> BackupIssue.WINNS_LOGIN_REQUIRED
        "MEMBERSHIP_REQUIRED" -> BackupIssue.MEMBERSHIP_REQUIRED
        else -> BackupIssue.MEMBERSHIP_UNAVAILABLE
    }

/**
 * The key is deterministic, so opening the same profile again sends the same key. The NUL
 * separators keep the parts from running together: ("ab", "c", g) and ("a", "bc", g) hash
 * differently.
 */
private fun vaultIdempotencyKey(userId: String, slotId: String, game: String): SaveIdempotencyKey {
    val digest = Sha256Digest.ofBytes("$userId\u0000$slotId\u0000$game".toByteArray(Charsets.UTF_8))
    return SaveIdempotencyKey("save-vault/${digest.value}")
}

/**
 * Only these two states count as fetchable; restore fails terminally with OSS_NO_REMOTE_SNAPSHOT
 * for any other state.
 */
internal fun SaveSnapshot.downloadable(): Boolean =
    state == SaveSnapshotState.READY || state == SaveSnapshotState.READY_CONFLICT

/**
 * Only authentication-required unavailability asks for login; other unavailability and server
 * failures become transfer failures, and Rejected and Opened become action-unavailable.
 * executePending calls this only on the Unavailable branch.
 */
private fun OssCloudSaveProfileOpenResult.toBackupIssue(): BackupIssue =
    when (this) {
        is OssCloudSaveProfileOpenResult.Unavailable -> when (reason) {
            OssCloudSaveUnavailableReason.AUTHENTICATION_REQUIRED -> BackupIssue.WINNS_LOGIN_REQUIRED
            else -> BackupIssue.OSS_TRANSFER_FAILED
        }
        is OssCloudSaveProfileOpenResult.Rejected -> BackupIssue.OSS_ACTION_UNAVAILABLE
        is OssCloudSaveProfileOpenResult.ServerFailed -> BackupIssue.OSS_TRANSFER_FAILED
        is OssCloudSaveProfileOpenResult.Opened -> BackupIssue.OSS_ACTION_UNAVAILABLE
    }

/**
 * Same mapping as for profile opening: a missing login asks the user to sign in, and every other
 * reason is treated as a transfer failure.
 */
private fun OssCloudSaveAvailability.Unavailable.toBackupIssue(): BackupIssue =
    when (reason) {
        OssCloudSaveUnavailableReason.AUTHENTICATION_REQUIRED -> BackupIssue.WINNS_LOGIN_REQUIRED
        else -> BackupIssue.OSS_TRANSFER_FAILED
    }

/**
 * Nothing is written to the operation store here, so the operation stays pending and a later
 * resumeOperation can run it again.
 */
private fun deferred(operationId: OssSaveOperationId, issue: BackupIssue): OssSaveOperationExecutionResult.Deferred =
    OssSaveOperationExecutionResult.Deferred(operationId, issue = issue)

internal class OssCloudSaveExecutor(
    context: Context,
    private val profiles: OssSaveProfileInspector,
    private val bridge: OssCloudSaveAppBridge,
    private val sessions: AndroidWinnsBearerSessionStore,
    private val operations: OssSaveOperationStore = OssSaveOperationStore(context),
    private val gate: CaltaniaSaveRuntimeGate = CaltaniaSaveRuntimeGate,
    private val cloudMembership: CloudMembershipGate = CloudMembershipGate(AndroidMembershipPort(context)),
) {
    // Storage roots and helpers are derived from the application context, not from the Context
    // passed in.
    private val appContext = context.applicationContext
    private val authorizer = AppPrivateSavePlanAuthorizer(appContext)
    // Restored files are published under filesDir, while the publisher's private working area
    // stays under noBackupFilesDir.
    private val publisher = OssSaveAtomicPublisher(
        privateStorageRoot = appContext.noBackupFilesDir.toPath(),
        targetFilesRoot = appContext.filesDir.toPath(),
    )

    suspend fun readCandidates(): OssSaveCandidatesReadResult = when (val read = profiles.readProfiles()) {
        LocalOssSaveProfilesRead.Unavailable -> OssSaveCandidatesReadResult.Unavailable
        is LocalOssSaveProfilesRead.Loaded -> {
            // Duplicate runtime ids make the whole list Unavailable, because readLocalProfile uses
            // singleOrNull and could not resolve a duplicated id. For example, ids [a, b, a] give
            // 2 distinct against 3 profiles.
            if (read.profiles.map { it.runtimeGameId }.distinct().size != read.profiles.size) {
                OssSaveCandidatesReadResult.Unavailable
            } else {
                OssSaveCandidatesReadResult.Loaded(
                    read.profiles.map { profile ->
                        OssSaveGameUi(
                            gameId = profile.runtimeGameId,
                            title = profile.target.title,
                            coverUrl = profile.target.coverUrl,
                        )
                    }
                )
            }
        }
    }

    suspend fun prepareUpload(gameId: GameId): OssSaveOperationPreparationResult = prepare(gameId, OssSaveOperationKind.UPLOAD)

    suspend fun prepareRestore(gameId: GameId): OssSaveOperationPreparationResult = prepare(gameId, OssSaveOperationKind.RESTORE)

    // Lists only operations in the current account's scope; a signed-out user, a fenced store or
    // an unavailable store all yield an empty list.
    fun pendingOperationIds(): List<OssSaveOperationId> {
        val account = sessions.currentAccountState() ?: return emptyList()
        return when (val scan = operations.scanPending(ossSaveAccountScope(account.userId))) {
            is OssSaveOperationScanResult.Loaded -> scan.descriptors.map { it.operationId }
            OssSaveOperationScanResult.Fenced,
            OssSaveOperationScanResult.Unavailable -> emptyList()
        }
    }

    // Cancelling is idempotent: an operation that is already terminal counts as done, and a
    // pending one returns whether markTerminal could record CANCELLED.
    fun cancelPreparedOperation(operationId: OssSaveOperationId): Boolean {
        val account = sessions.currentAccountState() ?: return false
        return when (val read = operations.readPending(ossSaveAccountScope(account.userId), operationId)) {
            is OssSaveOperationReadResult.Pending -> operations.markTerminal(
                read.descriptor,
                OssSaveOperationTerminalOutcome.CANCELLED,
            )
            is OssSaveOperationReadResult.Terminal -> true
            OssSaveOperationReadResult.Missing,
            OssSaveOperationReadResult.Fenced,
            OssSaveOperationReadResult.Corrupt,
            OssSaveOperationReadResult.Unavailable -> false
        }
    }

    suspend fun resumeOperation(operationId: OssSaveOperationId): OssSaveOperationExecutionResult {
        val account = sessions.currentAccountState()
            ?: return deferred(operationId, BackupIssue.WINNS_LOGIN_REQUIRED)
        val accountScope = ossSaveAccountScope(account.userId)
        // The descriptor is read before the membership check and the lease, so unknown or finished
        // operations are answered without touching either.
        val read = operations.readPending(accountScope, operationId)
        return when (read) {
            is OssSaveOperationReadResult.Pending -> {
                val descriptor = read.descriptor
                // A membership problem defers the operation before the runtime lease is requested.
                ossMembershipIssue { cloudMembership.requireCloud(true) }?.let {
                    return deferred(operationId, it)
                }
                // No lease means the save runtime is in use, so the operation is deferred instead
                // of failed.
                val lease = gate.tryBeginSaveOperation()
                    ?: return deferred(operationId, BackupIssue.OSS_GAME_RUNNING)
                // use releases the lease on every path, including the return@use exits, whose
                // values become the method's result.
                lease.use {
                    try {
                        // Unfinished publisher recovery blocks all operations, uploads included,
                        // until it is resolved; they are deferred with OSS_RESTORE_FAILED.
                        if (publisher.hasPendingRecovery()) {
                            return@use deferred(operationId, BackupIssue.OSS_RESTORE_FAILED)
                        }
                        // The account is read again inside the lease because it can change while
                        // membership is checked. An operation created under user A is deferred if
                        // user B is now signed in.
                        val currentAccount = sessions.currentAccountState()
                            ?: return@use deferred(operationId, BackupIssue.WINNS_LOGIN_REQUIRED)
                        if (ossSaveAccountScope(currentAccount.userId) != accountScope) {
                            return@use deferred(operationId, BackupIssue.WINNS_LOGIN_REQUIRED)
                        }
                        // Exceptions from execution defer rather than fail, so the operation stays
                        // pending. This includes the checkNotNull in upload, whose
                        // IllegalStateException becomes OSS_CAPTURE_FAILED.
                        executePending(descriptor, currentAccount, lease)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: MembershipException) {
                        deferred(operationId, ossMembershipIssueForCode(error.code))
                    } catch (error: Exception) {
                        deferred(
                            operationId,
                            if (descriptor.kind == OssSaveOperationKind.UPLOAD) {
                                BackupIssue.OSS_CAPTURE_FAILED
                            } else {
                                BackupIssue.OSS_RESTORE_FAILED
                            },
                        )
                    }
                }
            }
            is OssSaveOperationReadResult.Terminal -> {
                // A finished operation replays its stored outcome; FAILED and CANCELLED both come
                // back as Failed with OSS_ACTION_UNAVAILABLE.
                if (read.outcome == OssSaveOperationTerminalOutcome.SUCCEEDED) {
                    OssSaveOperationExecutionResult.Succeeded(operationId)
                } else {
                    OssSaveOperationExecutionResult.Failed(
                        operationId,
                        BackupIssue.OSS_ACTION_UNAVAILABLE,
                    )
                }
            }
            // A fenced store is treated as an account mismatch, so the user is asked to sign in
            // again.
            OssSaveOperationReadResult.Fenced -> deferred(operationId, BackupIssue.WINNS_LOGIN_REQUIRED)
            // These results are reported as Failed without writing anything, since there is no
            // readable descriptor to mark terminal.
            OssSaveOperationReadResult.Missing,
            OssSaveOperationReadResult.Corrupt,
            OssSaveOperationReadResult.Unavailable -> OssSaveOperationExecutionResult.Failed(
                operationId,
                BackupIssue.TASK_STORE_UNAVAILABLE,
            )
        }
    }

    private suspend fun prepare(gameId: GameId, kind: OssSaveOperationKind): OssSaveOperationPreparationResult {
        val account = sessions.currentAccountState()
            ?: return OssSaveOperationPreparationResult.Rejected(BackupIssue.WINNS_LOGIN_REQUIRED)
        ossMembershipIssue { cloudMembership.requireCloud(true) }?.let {
            return OssSaveOperationPreparationResult.Rejected(it)
        }
        // The game must match exactly one local profile; the value itself is not kept, and
        // execution reads the profile again.
        readLocalProfile(gameId) ?: return OssSaveOperationPreparationResult.Rejected(
            BackupIssue.OSS_ACTION_UNAVAILABLE,
        )
        // Re-checks the account after the suspending calls above; if the user changed meanwhile,
        // the descriptor is not written under the old scope.
        if (sessions.currentAccountState()?.userId != account.userId) {
            return OssSaveOperationPreparationResult.Rejected(BackupIssue.WINNS_LOGIN_REQUIRED)
        }
        val descriptor = OssSaveOperationDescriptor.create(
            kind = kind,
            runtimeGameId = gameId,
            accountScopeSha256 = ossSaveAccountScope(account.userId),
            createdAtEpochMillis = maxOf(1L, System.currentTimeMillis()),
        )
        // A Conflict from the store is reported like an unavailable store, not as a new operation.
        return when (val created = operations.create(descriptor)) {
            is OssSaveOperationCreateResult.Ready -> OssSaveOperationPreparationResult.Prepared(
                operationId = created.descriptor.operationId,
            )
            OssSaveOperationCreateResult.Fenced -> OssSaveOperationPreparationResult.Rejected(BackupIssue.WINNS_LOGIN_REQUIRED)
            OssSaveOperationCreateResult.Conflict,
            OssSaveOperationCreateResult.Unavailable -> OssSaveOperationPreparationResult.Rejected(BackupIssue.TASK_STORE_UNAVAILABLE)
        }
    }

    private suspend fun executePending(
        descriptor: OssSaveOperationDescriptor,
        account: WinnsAccountState.SignedIn,
        lease: SaveOperationLease,
    ): OssSaveOperationExecutionResult {
        // The profile is read again at execution time; if it disappeared or became duplicated
        // since prepare, the operation fails terminally.
        val local = readLocalProfile(descriptor.runtimeGameId)
            ?: return terminalFailure(descriptor, BackupIssue.OSS_ACTION_UNAVAILABLE)
        // The idempotency key depends only on the user, game id and compatibility group, so every
        // resume sends the same key for that profile.
        val opened = bridge.openVerifiedProfile(
            gameId = local.identity.gameId,
            playerId = account.userId,
            compatibilityGroup = local.identity.compatibilityGroup,
            metadata = local.metadata,

            resolution = local.resolution,
            idempotencyKey = vaultIdempotencyKey(
                account.userId,
                local.identity.gameId.value,

                local.identity.compatibilityGroup,
            ),
        )
        // Unavailability is deferred for a later retry, a rejection is terminal, and server
        // failures are routed by serverFailure according to their code and retryable flag.
        val cloud = when (opened) {
            is OssCloudSaveProfileOpenResult.Opened -> opened.session
            is OssCloudSaveProfileOpenResult.Rejected -> return terminalFailure(
                descriptor,
                BackupIssue.OSS_ACTION_UNAVAILABLE,
            )
            is OssCloudSaveProfileOpenResult.ServerFailed -> return serverFailure(descriptor, opened.failure)
            is OssCloudSaveProfileOpenResult.Unavailable -> return deferred(
                descriptor.operationId,
                opened.toBackupIssue(),
            )
        }
        // The issue depends only on the kind: a restore without a checkpoint reports no remote
        // snapshot, even when the store itself failed.
        val checkpoint = loadOrCreateCheckpoint(descriptor, cloud)
            ?: return terminalFailure(
                descriptor,
                if (descriptor.kind == OssSaveOperationKind.RESTORE) {
                    BackupIssue.OSS_NO_REMOTE_SNAPSHOT
                } else {
                    BackupIssue.TASK_STORE_UNAVAILABLE
                },
            )
        // A checkpoint pinned to another vault or profile revision fails terminally. For example,
        // a checkpoint at revision 4 is not run against a profile now at revision 5.
        if (
            checkpoint.vaultId != cloud.binding.vaultId ||
            checkpoint.profileRevision != cloud.binding.profileRevision
        ) {
            return terminalFailure(descriptor, BackupIssue.OSS_ACTION_UNAVAILABLE)
        }
        return when (descriptor.kind) {
            OssSaveOperationKind.UPLOAD -> upload(
                descriptor = descriptor,
                checkpoint = checkpoint,
                local = local,
                cloud = cloud,
                account = account,
                lease = lease,
            )
            OssSaveOperationKind.RESTORE -> restore(descriptor, checkpoint, cloud, lease)
        }
    }

    private fun loadOrCreateCheckpoint(
        descriptor: OssSaveOperationDescriptor,
        cloud: OssCloudSaveProfileSession,
    ): OssSaveOperationCheckpoint? {
        // An existing checkpoint wins, so a resumed operation keeps the snapshot id and expected
        // head chosen on its first run.
        when (val existing = operations.readCheckpoint(descriptor)) {
            is OssSaveCheckpointReadResult.Found -> return existing.checkpoint
            OssSaveCheckpointReadResult.Corrupt,
            OssSaveCheckpointReadResult.Unavailable -> return null
            OssSaveCheckpointReadResult.Missing -> Unit
        }
        val snapshotId = when (descriptor.kind) {
            // The upload snapshot id comes from the descriptor nonce, so a repeated capture for
            // the same operation gets the same id.
            OssSaveOperationKind.UPLOAD -> SaveSnapshotId("local-snapshot-${descriptor.nonce}")
            // A restore is bound to the remote head observed when the checkpoint is created.
            OssSaveOperationKind.RESTORE -> cloud.mainHead.headSnapshotId ?: return null
        }
        val checkpoint = OssSaveOperationCheckpoint(
            operationId = descriptor.operationId,
            requestSha256 = OssSaveOperationStore.requestDigest(descriptor),
            kind = descriptor.kind,
            vaultId = cloud.binding.vaultId,
            profileRevision = cloud.binding.profileRevision,
            snapshotId = snapshotId,
            expectedHeadRevision = if (descriptor.kind == OssSaveOperationKind.UPLOAD) cloud.mainHead.revision else null,
            parentSnapshotId = cloud.mainHead.headSnapshotId.takeIf { descriptor.kind == OssSaveOperationKind.UPLOAD },
        )
        // If another run stored a checkpoint first, that stored checkpoint is used so both runs
        // agree; a failed re-read yields null.
        return if (operations.createCheckpointIfAbsent(descriptor, checkpoint)) {
            checkpoint
        } else {
            ((operations.readCheckpoint(descriptor) as? OssSaveCheckpointReadResult.Found)?.checkpoint)
        }
    }

    private suspend fun upload(
        descriptor: OssSaveOperationDescriptor,
        checkpoint: OssSaveOperationCheckpoint,
        local: LocalOssSaveProfile,
        cloud: OssCloudSaveProfileSession,
        account: WinnsAccountState.SignedIn,
        lease: SaveOperationLease,
    ): OssSaveOperationExecutionResult {
        // Blobs and snapshot records are kept per account scope, so different accounts never share
        // local capture data.
        val blobs = FileLocalSaveBlobStore(blobRoot(descriptor.accountScopeSha256))
        val snapshots = FileBackupRepositories(
            operations.accountDataRoot(descriptor.accountScopeSha256)
                .resolve("snapshot-repository-v1"),
        )
        // A snapshot stored by an earlier attempt is reused instead of captured again.
        val captured = loadOrCaptureSnapshot(snapshots, blobs, checkpoint, local, cloud, account.deviceId, lease, descriptor.nonce)
            ?: return terminalFailure(descriptor, BackupIssue.OSS_CAPTURE_FAILED)
        // The stored or captured manifest must match the pinned checkpoint exactly. With a null
        // parent, listOfNotNull gives an empty list, so the manifest must then have no parents.
        if (
            captured.manifest.snapshotId != checkpoint.snapshotId ||
            captured.manifest.vaultId != checkpoint.vaultId ||
            captured.manifest.parentSnapshotIds != listOfNotNull(checkpoint.parentSnapshotId)
        ) {
            return terminalFailure(descriptor, BackupIssue.OSS_CAPTURE_FAILED)
        }
        val authorized = when (val result = OssCapturedSnapshotAuthorization.authorize(cloud.binding, captured)) {
            is OssCapturedSnapshotAuthorizationResult.Authorized -> result.authorization
            is OssCapturedSnapshotAuthorizationResult.Rejected -> return terminalFailure(
                descriptor,
                BackupIssue.OSS_CAPTURE_FAILED,
            )
        }
        // The intent key is derived from the nonce, so repeated resumes of one operation ask for
        // the same intent.
        val created = bridge.createUploadIntentForResume(
            authorization = authorized,
            idempotencyKey = SaveIdempotencyKey("save-upload/${descriptor.nonce}"),
            branchName = MAIN_BRANCH,
            expectedHeadRevision = checkNotNull(checkpoint.expectedHeadRevision).toLong(),
            quarantineRequested = false,
        )
        val intent = when (created) {
            is OssCloudSaveUploadIntentResult.Created -> created.intent
            is OssCloudSaveUploadIntentResult.Unavailable -> return deferred(
                descriptor.operationId,
                created.availability.toBackupIssue(),
            )
            is OssCloudSaveUploadIntentResult.Rejected -> return terminalFailure(
                descriptor,
                BackupIssue.OSS_TRANSFER_FAILED,
            )
            is OssCloudSaveUploadIntentResult.ServerFailed -> return serverFailure(descriptor, created.failure)
        }
        // Membership is checked again right before data is transferred, since intent creation may
        // have taken time.
        ossMembershipIssue { cloudMembership.requireCloud(true) }?.let {
            return deferred(descriptor.operationId, it)
        }
        // Retryable transfer failures and a still-pending remote intent are deferred; a rejection
        // and non-retryable transfer failures end the operation.
        return when (val uploaded = bridge.resumeUploadAndFinalize(authorized, intent, blobs)) {
            is OssCloudSaveAppUploadResult.Flow -> when (val flow = uploaded.result) {
                is OssCloudSaveUploadFlowResult.Completed -> terminalSuccess(descriptor)
                is OssCloudSaveUploadFlowResult.TransferFailed -> if (flow.result.failure.retryable) {
                    deferred(descriptor.operationId, BackupIssue.OSS_TRANSFER_FAILED)
                } else {
                    terminalFailure(descriptor, BackupIssue.OSS_TRANSFER_FAILED)
                }
                is OssCloudSaveUploadFlowResult.FinalizeFailed -> serverFailure(descriptor, flow.failure)
                is OssCloudSaveUploadFlowResult.ServerFailed -> serverFailure(descriptor, flow.failure)
            }
            is OssCloudSaveAppUploadResult.RemotePending -> deferred(
                descriptor.operationId,
                BackupIssue.OSS_TRANSFER_FAILED,
            )
            is OssCloudSaveAppUploadResult.Unavailable -> deferred(
                descriptor.operationId,
                uploaded.availability.toBackupIssue(),
            )
            is OssCloudSaveAppUploadResult.Rejected -> terminalFailure(descriptor, BackupIssue.OSS_TRANSFER_FAILED)
        }
    }

    private suspend fun loadOrCaptureSnapshot(
        snapshots: FileBackupRepositories,
        blobs: FileLocalSaveBlobStore,
        checkpoint: OssSaveOperationCheckpoint,
        local: LocalOssSaveProfile,
        cloud: OssCloudSaveProfileSession,
        deviceId: String,
        lease: SaveOperationLease,
        nonce: String,
    ): SaveSnapshotRecord? {
        // A record already stored under the checkpoint's snapshot id is returned as is; a
        // quarantined or unreadable record aborts the capture.
        snapshots.read(checkpoint.snapshotId).let { read ->
            when (read) {
                is RepositoryRead.Found -> return read.value
                RepositoryRead.Missing -> Unit
                is RepositoryRead.Quarantined,
                is RepositoryRead.Unavailable -> return null
            }
        }
        // The capture plans must be authorized under the current lease; a refusal yields null and
        // the upload fails with OSS_CAPTURE_FAILED.
        val authorized = authorizer.authorize(
            plans = cloud.binding.plans,
            purpose = SaveAuthorizationPurpose.CAPTURE_SOURCE,
            lease = lease,
        ) ?: return null
        val capture = SaveCaptureExecutor(blobs).capture(
            SaveCaptureRequest(
                plans = authorized,
                snapshotId = checkpoint.snapshotId,
                vaultId = checkpoint.vaultId,
                gameId = local.identity.gameId,
                // The account's device id ("and_" + base64url) is no lowercase stable id; its digest is.
                sourceDeviceId = DeviceId("device-" + Sha256Digest.ofBytes(deviceId.toByteArray(Charsets.UTF_8)).value),
                compatibilityGroup = local.identity.compatibilityGroup,
                captureProfileId = "catalog-save-v1",
                captureGroupId = CaptureGroupId("capture-group-$nonce"),
                parentSnapshotIds = listOfNotNull(checkpoint.parentSnapshotId),
            ),
        )
        // Any capture result other than Complete is treated as a failed capture.
        val snapshot = (capture as? SaveCaptureResult.Complete)?.snapshot ?: return null
        // RecordExpectation.Absent refuses to overwrite an existing record. On Conflict the
        // existing record is read back, and upload then checks its manifest against the
        // checkpoint.
        return when (val stored = snapshots.store(snapshot, RecordExpectation.Absent)) {
            is RepositoryWrite.Stored -> stored.value
            is RepositoryWrite.Conflict -> (snapshots.read(checkpoint.snapshotId) as? RepositoryRead.Found)?.value
            is RepositoryWrite.Rejected,
            is RepositoryWrite.Unavailable -> null
        }
    }

    private suspend fun restore(
        descriptor: OssSaveOperationDescriptor,
        checkpoint: OssSaveOperationCheckpoint,
        cloud: OssCloudSaveProfileSession,
        lease: SaveOperationLease,
    ): OssSaveOperationExecutionResult {
        // Membership is checked again before anything is downloaded.
        ossMembershipIssue { cloudMembership.requireCloud(true) }?.let {
            return deferred(descriptor.operationId, it)
        }
        // Zero matches and duplicate matches for the pinned snapshot id both report that no remote
        // snapshot exists.
        val snapshot = cloud.snapshots.singleOrNull { it.snapshotId == checkpoint.snapshotId }
            ?: return terminalFailure(descriptor, BackupIssue.OSS_NO_REMOTE_SNAPSHOT)
        if (!snapshot.downloadable()) return terminalFailure(descriptor, BackupIssue.OSS_NO_REMOTE_SNAPSHOT)
        // The snapshot is first staged privately and then published under the same lease, so the
        // target files change only on a successful publish.
        return when (val downloaded = bridge.exportDownloadToPrivateStaging(cloud.binding, snapshot)) {
            is OssCloudSaveManifestDownloadResult.Staged -> when (
                publisher.publish(cloud.binding, downloaded.download, lease)
            ) {
                is OssSavePublishResult.Published -> terminalSuccess(descriptor)
                is OssSavePublishResult.Rejected -> terminalFailure(descriptor, BackupIssue.OSS_RESTORE_FAILED)
            }
            is OssCloudSaveManifestDownloadResult.Unavailable -> deferred(
                descriptor.operationId,
                downloaded.availability.toBackupIssue(),
            )
            is OssCloudSaveManifestDownloadResult.TransferFailed -> {
                // A TransferFailed that wraps a Completed flow is treated as not retryable.
                val retryable = when (val flow = downloaded.result) {
                    is OssCloudSaveDownloadFlowResult.TransferFailed -> flow.failure.failure.retryable
                    is OssCloudSaveDownloadFlowResult.Completed -> false
                }
                if (retryable) {
                    deferred(descriptor.operationId, BackupIssue.OSS_TRANSFER_FAILED)
                } else {
                    terminalFailure(descriptor, BackupIssue.OSS_TRANSFER_FAILED)
                }
            }
            is OssCloudSaveManifestDownloadResult.ServerFailed -> serverFailure(descriptor, downloaded.failure)
            is OssCloudSaveManifestDownloadResult.Rejected,
            OssCloudSaveManifestDownloadResult.LocalStorageFailed -> terminalFailure(
                descriptor,
                BackupIssue.OSS_TRANSFER_FAILED,
            )
        }
    }

    // Returns null when the profiles can't be read, when no profile matches, or when more than one
    // profile matches.
    private suspend fun readLocalProfile(gameId: GameId): LocalOssSaveProfile? =
        when (val read = profiles.readProfiles()) {
            LocalOssSaveProfilesRead.Unavailable -> null
            is LocalOssSaveProfilesRead.Loaded -> read.profiles.singleOrNull { it.runtimeGameId == gameId }
        }

    // If the success cannot be recorded, the operation is reported as Deferred with
    // TASK_STORE_UNAVAILABLE rather than as Succeeded.
    private fun terminalSuccess(descriptor: OssSaveOperationDescriptor): OssSaveOperationExecutionResult =
        if (operations.markTerminal(descriptor, OssSaveOperationTerminalOutcome.SUCCEEDED)) {
            OssSaveOperationExecutionResult.Succeeded(
                operationId = descriptor.operationId,
            )
        } else {
            deferred(descriptor.operationId, BackupIssue.TASK_STORE_UNAVAILABLE)
        }

    // Like terminalSuccess, a failure is reported as Failed only once the store has recorded it;
    // otherwise it is deferred.
    private fun terminalFailure(
        descriptor: OssSaveOperationDescriptor,
        issue: BackupIssue,
    ): OssSaveOperationExecutionResult =
        if (operations.markTerminal(descriptor, OssSaveOperationTerminalOutcome.FAILED)) {
            OssSaveOperationExecutionResult.Failed(
                operationId = descriptor.operationId,
                issue = issue,
            )
        } else {
            deferred(descriptor.operationId, BackupIssue.TASK_STORE_UNAVAILABLE)
        }

    private fun serverFailure(
        descriptor: OssSaveOperationDescriptor,
        failure: SaveVaultFailure,
    ): OssSaveOperationExecutionResult = when {
        // A membership code is checked first, so it defers even when the failure is not marked
        // retryable; a null server code skips this branch.
        failure.serverCode?.name == "MEMBERSHIP_REQUIRED" ->
            deferred(descriptor.operationId, BackupIssue.MEMBERSHIP_REQUIRED)
        failure.retryable -> deferred(descriptor.operationId, BackupIssue.OSS_TRANSFER_FAILED)
        else -> terminalFailure(descriptor, BackupIssue.OSS_TRANSFER_FAILED)
    }

    // Each account gets its own directory under noBackupFilesDir, named by the account scope
    // digest, e.g. .../local-blobs-v1/<scope hex>.
    private fun blobRoot(accountScope: Sha256Digest): Path = appContext.noBackupFilesDir.toPath()
        .resolve("winns-backup-v1/save-oss/local-blobs-v1")
        .resolve(accountScope.value)

    private companion object {
        // Uploads always target this branch, and the expected head revision is taken from it.
        val MAIN_BRANCH = SaveBranchName("main")
    }
}
