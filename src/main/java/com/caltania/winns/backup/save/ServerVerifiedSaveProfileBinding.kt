/*
 * Cross-checks a vault, its save metadata and a resolved location plan, and only when every check
 * passes builds an immutable binding of the vault to one metadata revision and its per-rule scan
 * plans. verify returns the first failing rejection reason, and the private constructor leaves it
 * as the sole way to build a binding.
 */
package com.caltania.winns.backup.save

import dev.obnofen.core.backup.SaveVaultId
import dev.obnofen.core.domain.catalog.GameSaveMetadata
import dev.obnofen.core.domain.catalog.GameSaveRule
import dev.obnofen.core.domain.catalog.SaveLocationResolution
import dev.obnofen.core.domain.catalog.SaveMetadataStatus
import dev.obnofen.core.domain.catalog.SaveRuleResolution
import dev.obnofen.core.domain.catalog.SaveScanPlan
import dev.obnofen.core.model.GameId
import dev.obnofen.data.saveclient.SaveVault
import dev.obnofen.data.saveclient.SaveVaultState
import java.nio.file.Paths
import java.util.Collections

/** Immutable server-backed binding object minted only by verify. */
class ServerVerifiedSaveProfileBinding private constructor(
  val vaultId: SaveVaultId,
  val gameId: GameId,
  val compatibilityGroup: String,
  val profileRevision: Long,
  private val containerId: Int,
  plans: Collection<SaveScanPlan>,
) {
  /**
   * Copies each plan's excludes and sorts by ruleId so the stored order does not depend on the
   * caller; plans for rules b then a are kept as a, b.
   */
  internal val plans: List<SaveScanPlan> = Collections.unmodifiableList(
    plans
      .map { it.copy(excludes = it.excludes.toList()) }
      .sortedBy { it.ruleId },
  )
  /**
   * LinkedHashSet keeps the sorted order; verify already rejected duplicate rule IDs, so this set
   * has one entry per plan.
   */
  val plannedRuleIds: Set<String> = Collections.unmodifiableSet(LinkedHashSet(this.plans.map { it.ruleId }))
  override fun toString(): String =
    "ServerVerifiedSaveProfileBinding(vaultId=$vaultId, gameId=$gameId, profileRevision=$profileRevision, " +
      "containerId=$containerId, plannedRules=${plannedRuleIds.size})"

  companion object {
    /**
     * Verifies one active vault, normalized metadata, and exact-revision location plan.
     * Callers cannot supply a list of included rule IDs or invent the binding directly.
     */
    fun verify(
      expectedGameId: GameId,
      vault: SaveVault,
      metadata: GameSaveMetadata?,
      resolution: SaveLocationResolution,
    ): OssSaveProfileVerificationResult {
      if (vault.state != SaveVaultState.ACTIVE) return rejected(OssSaveProfileRejection.VAULT_NOT_ACTIVE)
      if (vault.gameId != expectedGameId) return rejected(OssSaveProfileRejection.GAME_MISMATCH)
      // Every metadata defect, from a wrong schema version to a duplicated rule ID, collapses into
      // the same rejection reason.
      if (metadata == null ||
        metadata.schemaVersion != 1 ||
        metadata.status != SaveMetadataStatus.ACTIVE ||
        metadata.issues.isNotEmpty() ||
        metadata.revision <= 0L ||
        metadata.rules.isEmpty() ||
        !metadata.rules.all { it.isEligibleForResolution() } ||
        metadata.rules.map(GameSaveRule::ruleId).distinct().size != metadata.rules.size
      ) return rejected(OssSaveProfileRejection.PROFILE_NOT_VERIFIED)
      // Exact match only: a vault at revision 3 with metadata at revision 4 is rejected.
      if (metadata.revision != vault.saveProfileRevision) {
        return rejected(OssSaveProfileRejection.PROFILE_REVISION_MISMATCH)
      }
      val evaluated = resolution as? SaveLocationResolution.Evaluated
        ?: return rejected(OssSaveProfileRejection.LOCATION_PLAN_NOT_VERIFIED)
      // The plan must come from the same revision and cover exactly the metadata's rule IDs, each
      // once.
      if (evaluated.metadataRevision != metadata.revision ||
        evaluated.rules.map { it.ruleId }.distinct().size != evaluated.rules.size ||
        evaluated.rules.map { it.ruleId }.toSet() != metadata.rules.map { it.ruleId }.toSet()
      ) return rejected(OssSaveProfileRejection.LOCATION_PLAN_NOT_VERIFIED)
      val rulesById = metadata.rules.associateBy(GameSaveRule::ruleId)
      // One rule resolved to anything other than Planned rejects the whole profile; no partial
      // binding is produced.
      if (evaluated.rules.any { it !is SaveRuleResolution.Planned }) {
        return rejected(OssSaveProfileRejection.LOCATION_PLAN_NOT_VERIFIED)
      }
      val plans = evaluated.rules.filterIsInstance<SaveRuleResolution.Planned>()
      // All plans must share one positive container ID, match their rule's kind and revision, not
      // follow symbolic links, and stay under their allowed root.
      if (plans.isEmpty() || plans.map { it.plan.containerId }.distinct().size != 1 ||
        plans.any { resolved ->
          val rule = rulesById[resolved.ruleId]
          val plan = resolved.plan
          rule == null ||
            !rule.isEligibleForResolution() ||
            rule.kind != plan.kind ||
            plan.ruleId != resolved.ruleId ||
            plan.metadataRevision != metadata.revision ||
            plan.containerId <= 0 ||
            plan.followSymbolicLinks ||
            !isBoundedAbsolutePath(plan.allowedRoot, plan.targetPath)
        }
      ) return rejected(OssSaveProfileRejection.LOCATION_PLAN_NOT_VERIFIED)
      return OssSaveProfileVerificationResult.Verified(
        ServerVerifiedSaveProfileBinding(
          vaultId = vault.vaultId,
          gameId = expectedGameId,
          compatibilityGroup = vault.compatibilityGroup,
          profileRevision = metadata.revision,
          containerId = plans.singleContainerId(),
          plans = plans.map { it.plan },
        ),
      )
    }

    private fun rejected(reason: OssSaveProfileRejection): OssSaveProfileVerificationResult.Rejected =
      OssSaveProfileVerificationResult.Rejected(reason)
  }
}

/**
 * Reached only after verify confirmed the plans are non-empty and share one container, so first()
 * and require succeed here.
 */
private fun List<SaveRuleResolution.Planned>.singleContainerId(): Int {
  val containerId = first().plan.containerId
  require(all { it.plan.containerId == containerId })
  return containerId
}

/** Permits a directory root or a concrete descendant while rejecting invalid/relative target paths. */
private fun isBoundedAbsolutePath(allowedRoot: String, targetPath: String): Boolean =
  try {
    val root = Paths.get(allowedRoot)
    val target = Paths.get(targetPath)
    // Paths must already be normalized, so /a/b/../c is rejected rather than resolved; startsWith
    // compares whole components, so /a/bc is not under /a/b.
    root.isAbsolute && target.isAbsolute &&
      root == root.normalize() &&
      target == target.normalize() &&
      target.startsWith(root)
  } catch (e: Exception) {
    // Malformed path strings make Paths.get throw; the check reports that as false instead of
    // propagating it.
    false
  }
