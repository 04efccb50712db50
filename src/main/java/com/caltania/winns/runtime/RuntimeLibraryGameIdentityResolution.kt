package com.caltania.winns.runtime

import dev.obnofen.core.domain.LibraryGameIdentity
import dev.obnofen.core.model.GameId

sealed interface RuntimeLibraryGameIdentityResolution {
  data object Unavailable : RuntimeLibraryGameIdentityResolution
  data class Unbound(val runtimeGameId: GameId) : RuntimeLibraryGameIdentityResolution

  /**
   * Bound's internal constructor limits creation to this module (the identity migrator), while
   * Unbound can be built anywhere with only the runtime id.
   */
  data class Bound internal constructor(
    val runtimeGameId: GameId,
    val identity: LibraryGameIdentity,
    private val migrated: Boolean,
  ) : RuntimeLibraryGameIdentityResolution
}
