/*
 * Checks a captured local snapshot before upload. authorize compares it with a server-verified
 * profile binding and, if it passes, builds the canonical wire manifest and wraps both in an
 * authorization. The constructor is private and authorize is its only caller, so every instance
 * has passed the profile, health and planned-path checks. snapshotIdentitySha256 comes from the
 * captured record, while wireManifestSha256 comes from the request rebuilt from the files.
 */
package com.caltania.winns.backup.save

import dev.obnofen.core.backup.SaveSnapshotId
import dev.obnofen.core.backup.SaveVaultId
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.save.SaveCaptureState
import dev.obnofen.core.backup.save.SaveLogicalRoot
import dev.obnofen.core.backup.save.SaveSnapshotHealthState
import dev.obnofen.core.backup.save.SaveSnapshotRecord
import dev.obnofen.core.backup.save.SaveVerificationLevel
import dev.obnofen.data.saveclient.SaveManifestEntryKind
import dev.obnofen.data.saveclient.SaveManifestFile
import dev.obnofen.data.saveclient.SaveSnapshotManifestRequest

class OssCapturedSnapshotAuthorization private constructor(
    val profile: ServerVerifiedSaveProfileBinding,
    val snapshot: SaveSnapshotRecord,
    internal val wireManifest: SaveSnapshotManifestRequest
) {
    val snapshotId: SaveSnapshotId
        get() = snapshot.manifest.snapshotId

    val vaultId: SaveVaultId
        get() = snapshot.manifest.vaultId

    val snapshotIdentitySha256: Sha256Digest
        get() = snapshot.manifest.manifestSha256

    /**
     * Upload intents are matched on this digest, not on snapshotIdentitySha256.
     */
    val wireManifestSha256: Sha256Digest
        get() = wireManifest.manifestSha256

    /**
     * Prints only the ids and digests, leaving out the profile binding and the file list.
     */
    override fun toString(): String = buildString {
        append("OssCapturedSnapshotAuthorization(")
        append("snapshotId=")
        append(snapshotId)
        append(", vaultId=")
        append(vaultId)
        append(", snapshotIdentitySha256=")
        append(snapshotIdentitySha256)
        append(", wireManifestSha256=")
        append(wireManifestSha256)
        append(")")
    }

    companion object {
        /**
         * Checks run in a fixed order and the first one that fails decides the reason. A snapshot
         * from another vault that is also unhealthy reports PROFILE_MISMATCH.
         */
        fun authorize(
            profile: ServerVerifiedSaveProfileBinding,
            snapshot: SaveSnapshotRecord
        ): OssCapturedSnapshotAuthorizationResult {
            val manifest = snapshot.manifest
            // All four identity fields must equal the binding, so a capture taken under another
            // profile revision is refused even if its files are intact.
            if (manifest.vaultId != profile.vaultId ||
                manifest.gameId != profile.gameId ||
                manifest.compatibilityGroup != profile.compatibilityGroup ||
                manifest.captureProfileRevision != profile.profileRevision
            ) {
                return rejected(OssCapturedSnapshotRejection.PROFILE_MISMATCH)
            }
            // The capture must be complete and HEALTHY, with a verification level not ordered
            // below CONTENT_HASH_VERIFIED.
            if (
                manifest.captureGroup.state != SaveCaptureState.COMPLETE ||
                snapshot.health.state != SaveSnapshotHealthState.HEALTHY ||
                snapshot.health.verificationLevel < SaveVerificationLevel.CONTENT_HASH_VERIFIED
            ) {
                return rejected(OssCapturedSnapshotRejection.SNAPSHOT_NOT_VERIFIED)
            }
            // Each planned rule id becomes the prefix "rules/<hex SHA-256 of its UTF-8 bytes>/".
            // The trailing slash means a file must sit inside a rule directory rather than merely
            // share its name.
            val plannedRules = profile.plannedRuleIds
                .map { "rules/${Sha256Digest.ofBytes(it.toByteArray(Charsets.UTF_8)).value}/" }
                .toSet()
            // One file outside every planned prefix rejects the whole snapshot. An empty file list
            // passes this check, and an empty set of planned rules rejects any non-empty list.
            if (
                manifest.files.any { file ->
                    plannedRules.none { ruleRoot -> file.relativePath.value.startsWith(ruleRoot) }
                }
            ) {
                return rejected(OssCapturedSnapshotRejection.UNPLANNED_SAVE_PATH)
            }
            // The wire entries carry only path, kind, size and digest. An IllegalArgumentException
            // from canonical is reported as UNPLANNED_SAVE_PATH.
            val wire = try {
                SaveSnapshotManifestRequest.canonical(
                    manifest.files.map { file ->
                        SaveManifestFile(
                            relativePath = file.relativePath,

                            kind = if (file.logicalRoot == SaveLogicalRoot.REGISTRY_EXPORT) {
                                // Files captured under the registry-export root are sent as
                                // REGISTRY entries, and every other logical root becomes FILE.
                                SaveManifestEntryKind.REGISTRY
                            } else {
                                SaveManifestEntryKind.FILE
                            },
                            sizeBytes = file.sizeBytes,
                            sha256 = file.sha256
                        )
                    }
                )
            } catch (e: IllegalArgumentException) {
                return rejected(OssCapturedSnapshotRejection.UNPLANNED_SAVE_PATH)
            }
            return OssCapturedSnapshotAuthorizationResult.Authorized(
                OssCapturedSnapshotAuthorization(
                    profile = profile,
                    snapshot = snapshot,
                    wireManifest = wire
                )
            )
        }

        private fun rejected(
            reason: OssCapturedSnapshotRejection
        ): OssCapturedSnapshotAuthorizationResult.Rejected {
            return OssCapturedSnapshotAuthorizationResult.Rejected(reason = reason)
        }
    }
}
