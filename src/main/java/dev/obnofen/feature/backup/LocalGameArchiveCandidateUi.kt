/*
 * A local game offered for archiving; a blank title makes construction throw.
 */
package dev.obnofen.feature.backup

import androidx.compose.runtime.Immutable
import dev.obnofen.core.model.GameId

@Immutable data class LocalGameArchiveCandidateUi(
    val gameId: GameId,
    val title: String,
    val coverUrl: String,
) {
    init {
        require(title.isNotBlank())
    }
}
