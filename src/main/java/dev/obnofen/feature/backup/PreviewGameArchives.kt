/*
 * Reads the cached game archive library through the view model's services.
 */
package dev.obnofen.feature.backup

internal class PreviewGameArchives(private val model: BackupViewModel) {
    suspend operator fun invoke(): ArchiveLibraryReadResult =
        model.services.readCachedGameArchives()
}
