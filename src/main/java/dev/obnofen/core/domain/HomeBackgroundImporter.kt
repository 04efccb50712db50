package dev.obnofen.core.domain

interface HomeBackgroundImporter {
    /**
     * Takes an image path and returns the stored background's path; a failed import throws.
     */
    suspend fun importImage(path: String): String
}
