/*
 * Holds a preview's title and text, plus an image URI that callers may omit.
 */
package dev.obnofen.feature.captures

data class ArtifactPreviewUi(
    val title: String,
    val content: String,
    val imageUri: String = "",
)
