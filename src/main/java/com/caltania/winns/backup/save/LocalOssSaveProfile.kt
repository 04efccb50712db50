/*
 * Groups a game target's ids, identity, save metadata, evaluated location and scan plans.
 * Construction checks that the target is a game and that the plans are usable.
 */
package com.caltania.winns.backup.save

import com.caltania.winns.runtime.RuntimeCanonicalGameIdentity
import com.caltania.winns.runtime.RuntimeTarget
import com.caltania.winns.runtime.RuntimeTargetKind
import dev.obnofen.core.domain.catalog.GameSaveMetadata
import dev.obnofen.core.domain.catalog.SaveLocationResolution
import dev.obnofen.core.domain.catalog.SaveScanPlan
import dev.obnofen.core.model.GameId

/**
 * Save profile of one runtime game target: its identity, save metadata,
 * evaluated save location and one scan plan per distinct rule.
 */
data class LocalOssSaveProfile(
    val runtimeGameId: GameId,
    val target: RuntimeTarget,
    val identity: RuntimeCanonicalGameIdentity,
    val metadata: GameSaveMetadata,
    val resolution: SaveLocationResolution.Evaluated,
    val plans: List<SaveScanPlan>,
) {
    init {
        // Any target kind other than GAME is rejected.
        require(target.kind == RuntimeTargetKind.GAME)
        // At least one plan is needed, and two plans that share a ruleId throw
        // IllegalArgumentException.
        require(plans.isNotEmpty() && plans.map { it.ruleId }.distinct().size == plans.size)
    }

    /**
     * Lists every property in declaration order.
     */
    override fun toString(): String =
        "LocalOssSaveProfile(runtimeGameId=$runtimeGameId, target=$target, " +
            "identity=$identity, metadata=$metadata, resolution=$resolution, plans=$plans)"
}
