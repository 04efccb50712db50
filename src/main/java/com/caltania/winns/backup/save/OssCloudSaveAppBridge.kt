package com.caltania.winns.backup.save

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.save.SaveFile
import dev.obnofen.data.saveclient.SaveBranchName
import dev.obnofen.data.saveclient.SaveExportPlan
import dev.obnofen.data.saveclient.SaveManifestFile
import dev.obnofen.data.saveclient.SaveSnapshot
import dev.obnofen.data.saveclient.SaveSnapshotManifestRequest
import dev.obnofen.data.saveclient.SaveSnapshotState
import dev.obnofen.data.saveclient.SaveUploadIntent
import dev.obnofen.data.saveclient.SaveUploadIntentState
import dev.obnofen.data.saveclient.SaveVaultFailureKind

private val UPLOADABLE_INTENT_STATES = setOf(
    SaveUploadIntentState.RESERVED,
    SaveUploadIntentState.UPLOADING,
    SaveUploadIntentState.WAITING_RETRY
)

private val COMPLETED_INTENT_STATES = setOf(
    SaveUploadIntentState.READY,
    SaveUploadIntentState.READY_CONFLICT,
    SaveUploadIntentState.QUARANTINED
)

private val REMOTE_PENDING_INTENT_STATES = setOf(
    SaveUploadIntentState.VERIFYING,
    SaveUploadIntentState.FINALIZING
)

private val DOWNLOADABLE_SNAPSHOT_STATES = setOf(
    SaveSnapshotState.READY,
    SaveSnapshotState.READY_CONFLICT
)

private val AUTHENTICATION_FAILURES = setOf(
    SaveVaultFailureKind.AUTHORIZATION_REQUIRED,
    SaveVaultFailureKind.RECENT_AUTHENTICATION_REQUIRED
)

private val MAIN_BRANCH = SaveBranchName("main")

/**
 * The intent must carry the same vault, wire digest and byte total, and exactly one reservation
 * per file whose size and hash match the file at its ordinal.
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
            file != null &&
                reservation.expectedSizeBytes == file.sizeBytes &&
                reservation.expectedSha256 == file.sha256
        }
}

/**
 * Accepts only an export of exactly this one snapshot, for this profile's vault, game, group and
 * revision, with at least one file and one download ticket.
 */
private fun exportMatches(
    profile: ServerVerifiedSaveProfileBinding,
    snapshot: SaveSnapshot,
    export: SaveExportPlan
): Boolean {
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
    // Metadata is compared field by field against the snapshot the caller already holds.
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
    // Paths must read rules/<hex SHA-256 of a planned rule id>/..., with at least three
    // slash-separated segments.
    val plannedRules = profile.plannedRuleIds
        .map { Sha256Digest.ofBytes(it.toByteArray(Charsets.UTF_8)).value }
        .toSet()
    val filesStayInPlannedRules = export.files.all { file ->
        val parts = file.relativePath.split('/')
        parts.size >= 3 && parts[0] == "rules" && parts[1] in plannedRules
    }
    if (!filesStayInPlannedRules) return false
    // The digest rebuilt from the exported files must equal the snapshot's manifestSha256, and a
    // failed rebuild counts as a mismatch.
    return try {
        SaveSnapshotManifestRequest.canonical(
            export.files.map { file ->
                SaveManifestFile(
                    path = file.relativePath,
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
 * Compares only the listed identity fields, so two reads of one intent can match while other
 * fields differ.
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
