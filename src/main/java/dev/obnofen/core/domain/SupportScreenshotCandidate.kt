/*
 * Identifies a screenshot candidate by id, with capture time and size in bytes.
 */
package dev.obnofen.core.domain

data class SupportScreenshotCandidate(val id: String, val capturedAt: Long, val sizeBytes: Long)
