/*
 * Display values for one archive upload task: a progress fraction and three texts.
 */
package dev.obnofen.feature.backup

data class ArchiveUploadTaskPresentation(
    val progressFraction: Float,
    val sizeText: String,
    val statusText: String,
    val detailText: String,
)
