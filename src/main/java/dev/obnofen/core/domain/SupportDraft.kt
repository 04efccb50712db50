/*
 * Support request draft in which only requestId is required; other fields default to empty,
 * category to OTHER and submissionAttempted to false.
 */
package dev.obnofen.core.domain

data class SupportDraft(val requestId: String, val category: String = "OTHER", val description: String = "", val reproduction: String = "", val diagnostics: Map<String, String> = emptyMap(), val accountScope: String = "", val runtimeContext: Map<String, String> = emptyMap(), val attachments: List<SupportAttachment> = emptyList(), val submissionAttempted: Boolean = false)
