/*
 * Maps a GameId back to its target id string through the library port, passing any null through.
 */
package com.caltania.winns

import com.caltania.winns.library.CaltaniaGameLibraryPort
import dev.obnofen.core.model.GameId

internal class TargetIdMapper(
    private val library: CaltaniaGameLibraryPort,
) : (GameId) -> String? {
    override fun invoke(id: GameId): String? = library.targetId(id)
}
