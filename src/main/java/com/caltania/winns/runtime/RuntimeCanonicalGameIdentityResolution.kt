package com.caltania.winns.runtime

import dev.obnofen.core.model.GameId

sealed interface RuntimeCanonicalGameIdentityResolution {
  data object Unavailable : RuntimeCanonicalGameIdentityResolution
  data object Unbound : RuntimeCanonicalGameIdentityResolution
  data object Invalid : RuntimeCanonicalGameIdentityResolution

  /**
   * The private constructor means callers cannot build a Bound directly; only code inside this
   * type can.
   */
  data class Bound private constructor(
    val identity: RuntimeCanonicalGameIdentity,
    val runtimeGameId: GameId,
  ) : RuntimeCanonicalGameIdentityResolution
}
