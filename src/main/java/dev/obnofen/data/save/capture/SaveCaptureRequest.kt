/*
 * Holds the identifiers for one snapshot together with the plans to capture. Both collections are
 * copied into read-only lists and validated on construction, so the executor can rely on a
 * non-empty, consistent group.
 */
package dev.obnofen.data.save.capture

import dev.obnofen.core.backup.CaptureGroupId
import dev.obnofen.core.backup.DeviceId
import dev.obnofen.core.backup.SaveSnapshotId
import dev.obnofen.core.backup.SaveVaultId
import dev.obnofen.core.model.GameId
import dev.obnofen.data.save.authorization.AuthorizedSaveScanPlan

/**
 * Authorized plans captured together. They must have distinct rule ids and share
 * one metadata revision and one container.
 */
internal class SaveCaptureRequest(
    plans: Collection<AuthorizedSaveScanPlan>,
    val snapshotId: SaveSnapshotId,
    val vaultId: SaveVaultId,
    val gameId: GameId,
    val sourceDeviceId: DeviceId,
    val compatibilityGroup: String,
    val captureProfileId: String,
    val captureGroupId: CaptureGroupId,
    parentSnapshotIds: Collection<SaveSnapshotId>,
) {
    /**
     * The copies are taken before init runs, so the checks and all later reads see the same
     * contents even if the caller mutates its collections.
     */
    val plans: List<AuthorizedSaveScanPlan> = immutableCopy(plans)
    val parentSnapshotIds: List<SaveSnapshotId> = immutableCopy(parentSnapshotIds)

    init {
        require(this.plans.isNotEmpty()) { "A save capture needs at least one authorized plan" }
        // Distinct rule ids matter because failedRule finds the outcome to mark by ruleId.
        require(this.plans.map { it.plan.ruleId }.distinct().size == this.plans.size) {
            "A save capture cannot contain duplicate rule ids"
        }
        // singleMetadataRevision in the executor depends on this leaving exactly one revision.
        require(this.plans.map { it.plan.metadataRevision }.distinct().size == 1) {
            "Every rule in a capture group must use the same metadata revision"
        }
        require(this.plans.map { it.plan.containerId }.distinct().size == 1) {
            "Every rule in a capture group must target the same container"
        }
    }
}
