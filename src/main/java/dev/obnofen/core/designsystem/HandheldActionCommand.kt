/*
 * Pairs an action hint with its click callback and display options, defaulting to enabled,
 * controller-focusable, not initially focused, with no test tag and a null selection.
 */
package dev.obnofen.core.designsystem

data class HandheldActionCommand(
    val hint: HandheldActionHint,
    val onClick: () -> Unit,
    val enabled: Boolean = true,
    val controllerFocusable: Boolean = true,
    val initialFocus: Boolean = false,
    val testTag: String? = null,
    val selected: Boolean? = null,
    val tone: HandheldActionTone = HandheldActionTone.NORMAL,
    val density: HandheldActionDensity = HandheldActionDensity.NORMAL,
)
