/*
 * Holds one library entry as an immutable value, with play stats, favorite flag, kind and an
 * optional catalog identity and cover.
 */
package dev.obnofen.core.domain

import dev.obnofen.core.model.GameId

data class LibraryGame(
    val id: GameId,
    val title: String,
    val entryPoint: String,
    val architecture: String,
    val profileLabel: String,
    val sizeBytes: Long = 0,
    val updatedAtEpochMillis: Long = 0,
    val lastPlayedAtEpochMillis: Long? = null,
    val totalPlayTimeMillis: Long = 0,
    val favorite: Boolean = false,
    val kind: LibraryGameKind,
    val catalogIdentity: LibraryGameIdentity? = null,
    val coverUrl: String? = null,
) {
    /**
     * Each require throws IllegalArgumentException, so a blank title or entry point, or a negative
     * size or play time, rejects construction.
     */
    init {
        require(title.isNotBlank())
        require(entryPoint.isNotBlank())
        require(sizeBytes >= 0)
        require(totalPlayTimeMillis >= 0)
    }
}
