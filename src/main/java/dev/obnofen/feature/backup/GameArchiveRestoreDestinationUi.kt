/*
 * Holds one selectable restore destination, checked on construction; any failed require throws
 * IllegalArgumentException.
 */
package dev.obnofen.feature.backup

import androidx.compose.runtime.Immutable

@Immutable data class GameArchiveRestoreDestinationUi(
    val selectionId: String,
    val containerName: String,
    val driveLetter: Char,
    val usableBytes: Long,
) {
    init {
        // The id and the container name each need 1 to 128 non-blank characters with no control
        // characters.
        require(selectionId.isNotBlank() && selectionId.length <= 128 && selectionId.none(Char::isISOControl))
        require(containerName.isNotBlank() && containerName.length <= 128 && containerName.none(Char::isISOControl))
        require(driveLetter in 'D'..'Y')
        require(usableBytes >= 0)
    }
}
