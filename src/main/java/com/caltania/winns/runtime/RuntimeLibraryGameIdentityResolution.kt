package com.caltania.winns.runtime

import dev.obnofen.core.domain.LibraryGameIdentity
import dev.obnofen.core.model.GameId

sealed interface RuntimeLibraryGameIdentityResolution {
  data object Unavailable : RuntimeLibraryGameIdentityResolution
  data class Unbound(val runtimeGameId: GameId) : RuntimeLibraryGameIdentityResolution

  /**
   * Bound's private constructor limits creation to this type, while Unbound can be built anywhere
   * with only the runtime id.
   */
  data class Bound private constructor(
    val runtimeGameId: GameId,
    val identity: LibraryGameIdentity,
    private val migrated: Boolean,
  ) : RuntimeLibraryGameIdentityResolution
}
