package dev.obnofen.feature.backup

import dev.obnofen.input.controller.FocusId

/** One focusable toolbar action. */
internal data class UserFileToolbarAction(
    val focusId: FocusId,
    val label: String,
    val enabled: Boolean,
    val primary: Boolean = false,
    val onClick: () -> Unit,
)
