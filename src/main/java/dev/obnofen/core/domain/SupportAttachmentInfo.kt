/*
 * Describes an attachment by id, kind, MIME type, size and SHA-256, without its content.
 */
package dev.obnofen.core.domain

public data class SupportAttachmentInfo(
    val id: String,
    val kind: String,
    val mimeType: String,
    val sizeBytes: Long,
    val sha256: String,
)
