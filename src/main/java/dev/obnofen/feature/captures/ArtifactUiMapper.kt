/*
 * Maps a LocalArtifact to its grid item, turning the byte count into a size label formatted with
 * the US locale.
 */
package dev.obnofen.feature.captures

import dev.obnofen.core.model.LocalArtifact

import java.util.Locale

fun LocalArtifact.toArtifactItemUi(): ArtifactItemUi = ArtifactItemUi(
    id = id,
    name = displayName,
    kind = kind,
    sizeLabel = formatBytes(sizeBytes),
    mimeType = mimeType,
    previewUri = previewUri,
)

/**
 * Thresholds use binary units: 1,536 bytes gives "1.5 KB", and 1,023 gives "1023 B".
 */
private fun formatBytes(bytes: Long): String = when {
    bytes >= 1_048_576 -> String.format(Locale.US, "%.1f MB", bytes / 1_048_576.0)
    bytes >= 1_024 -> String.format(Locale.US, "%.1f KB", bytes / 1_024.0)
    else -> "$bytes B"
}
