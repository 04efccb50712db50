/*
 * Combines a receipt with the report's content and its replies; attachments appear as
 * SupportAttachmentInfo rather than SupportAttachment.
 */
package dev.obnofen.core.domain

data class SupportReportDetail(
    val receipt: SupportReceipt,
    val category: String,
    val description: String,
    val reproduction: String,
    val diagnostics: Map<String, String>,
    val runtimeContext: Map<String, String>,
    val attachments: List<SupportAttachmentInfo>,
    val replies: List<SupportReply>,
)
