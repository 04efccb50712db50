/*
 * Holds the metadata for one local artifact. Construction rejects a blank display name or a
 * negative size.
 */
package dev.obnofen.core.model

data class LocalArtifact(
    val id: ArtifactId,
    val displayName: String,
    val kind: ArtifactKind,
    val mimeType: String,
    val sizeBytes: Long,
    val createdAtEpochMillis: Long,
    val previewUri: String
) {
    init {
        require(displayName.isNotBlank())
        require(sizeBytes >= 0)
    }
}
