/*
 * Models the four outcomes of resolving a runtime game's canonical identity; only Bound carries
 * data, pairing the resolved identity with its runtime GameId, and only this module can construct
 * it.
 */
package com.caltania.winns.runtime

import dev.obnofen.core.model.GameId

sealed interface RuntimeCanonicalGameIdentityResolution {
  data object Unavailable : RuntimeCanonicalGameIdentityResolution
  data object Unbound : RuntimeCanonicalGameIdentityResolution
  data object Invalid : RuntimeCanonicalGameIdentityResolution

  /**
   * Built by the shortcut identity port, inside this module only.
   */
  data class Bound internal constructor(
    val identity: RuntimeCanonicalGameIdentity,
    val runtimeGameId: GameId,
  ) : RuntimeCanonicalGameIdentityResolution
}
