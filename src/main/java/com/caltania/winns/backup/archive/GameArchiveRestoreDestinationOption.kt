/*
 * Describes one destination choice shown to the user, rejected at construction if any field falls
 * outside its allowed form.
 */
package com.caltania.winns.backup.archive

/** User-visible destination selector. */
internal data class GameArchiveRestoreDestinationOption(
    val selectionId: String,
    val containerName: String,
    val driveLetter: Char,
    val usableBytes: Long,
) {
    init {
        require(RestoreDestinationSelectionId.parse(selectionId) != null)
        require(containerName.isNotBlank() && containerName.all { character -> !character.isISOControl() })
        // Starts at D, one letter later than the binding's C..Y range.
        require(driveLetter in 'D'..'Y')
        require(usableBytes >= 0L)
    }
}
