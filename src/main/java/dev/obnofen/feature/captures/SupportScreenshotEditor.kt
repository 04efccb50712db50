/*
 * Groups a screenshot candidate's id with its image edits and its prepared attachment as one
 * immutable value.
 */
package dev.obnofen.feature.captures

import dev.obnofen.core.domain.SupportAttachment
import dev.obnofen.core.domain.SupportImageEdits

data class SupportScreenshotEditor(
    val candidateId: String,
    val edits: SupportImageEdits,
    val prepared: SupportAttachment,
)
