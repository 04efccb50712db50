package dev.obnofen.core.domain

interface HomeBackgroundImporter {
    /**
     * Takes an image path and returns the stored background wrapped in AppResult.
     */
    suspend fun importImage(path: String): AppResult<StoredHomeBackground>
}
