package dev.obnofen.feature.library.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.obnofen.core.designsystem.HandheldActionButton
import dev.obnofen.core.designsystem.HandheldActionDensity
import dev.obnofen.core.designsystem.HandheldActionHint

/**
 * A toolbar button: the controller glyph and its label. [active] marks a toolbar setting that
 * differs from its default.
 */
@Composable
internal fun LibraryToolButton(
    label: String,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    active: Boolean = false,
) {
    HandheldActionButton(
        hint = HandheldActionHint(label, contentDescription),
        onClick = onClick,
        modifier = modifier,
        selected = active,
        density = HandheldActionDensity.COMPACT,
    )
}
