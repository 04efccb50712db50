/*
 * Tracks upload progress as bytes sent of a total, with an awaiting-response flag off by default.
 */
package dev.obnofen.core.domain

data class SupportUploadProgress(
    val sentBytes: Long,
    val totalBytes: Long,
    val awaitingResponse: Boolean = false,
)
