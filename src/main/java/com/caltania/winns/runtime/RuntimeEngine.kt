/*
 * Defines the runtime contract for inspecting state and creating and launching targets;
 * default-target creation, Box64 fallback and provisioning suspend, while snapshot and launch do
 * not.
 */
package com.caltania.winns.runtime

import dev.obnofen.core.domain.catalog.CatalogRunProfile

/**
 * Being a typealias, GameRuntimeProfile is CatalogRunProfile itself, so no conversion is needed.
 */
typealias GameRuntimeProfile = CatalogRunProfile

interface RuntimeEngine {
  fun snapshot(): RuntimeSnapshot
  suspend fun createDefaultTarget(): RuntimeCreateResult
  suspend fun fallbackGameToBox64(targetId: String, canonicalGameId: String = ""): RuntimeLaunchResult
  suspend fun provisionAndLaunchGame(
    targetId: String,
    canonicalGameId: String,
    profiles: List<GameRuntimeProfile>,
  ): RuntimeLaunchResult
  fun launch(targetId: String): RuntimeLaunchResult
}
