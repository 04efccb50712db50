/*
 * Draws the home screen's bottom bar: a divider over a full-width row with a controller indicator
 * at the start and, when enabled, action buttons at the end. HomeFooter passes the controller
 * count to the indicator, where it only changes the spoken description. It hands the primary
 * action, confirm-button preference and callback to HomePrimaryAction. Each button reports back
 * through the one onAction callback, so the caller decides what every action does.
 */
package dev.obnofen.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldActionButton
import dev.obnofen.core.designsystem.HandheldActionHint
import dev.obnofen.core.designsystem.HandheldShellMetrics
import dev.obnofen.core.domain.ConfirmButtonPreference

@Composable
fun HomeFooter(
    controllerCount: Int,
    showActionHint: Boolean,
    primaryAction: HomeUiAction,
    confirmButton: ConfirmButtonPreference,
    onAction: (HomeUiAction) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().testTag("obnofen-home-footer"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HomeBottomDivider()
        // SpaceBetween pushes the indicator to the start and the action buttons to the end of a
        // row as tall as the bar.
        Row(
            modifier = Modifier.fillMaxWidth().height(HandheldShellMetrics.bottomBarHeight),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HomeControllerIndicator(controllerCount)
            // When showActionHint is false only the indicator is drawn, so the footer offers
            // nothing to press.
            if (showActionHint) HomePrimaryAction(primaryAction, confirmButton, onAction)
        }
    }
}

@Composable
private fun HomeControllerIndicator(controllerCount: Int) {
    // Any count above zero picks the count string, so 2 reads as two controllers; zero or a
    // negative count falls back to the handheld string.
    val description =
        if (controllerCount > 0) {
            stringResource(R.string.home_controller_count, controllerCount)
        } else {
            stringResource(R.string.home_controller_handheld)
        }
    // The glyph is the same for every count, so the count reaches the user only through this box's
    // content description.
    Box(
        modifier =
            Modifier
                .size(HandheldShellMetrics.bottomBarHeight)
                .semantics { contentDescription = description },
        contentAlignment = Alignment.CenterStart,
    ) {
        HomeFooterControllerGlyph(MaterialTheme.colorScheme.onSurfaceVariant, Modifier.size(31.dp, 16.dp))
    }
}

@Composable
private fun HomePrimaryAction(
    primaryAction: HomeUiAction,
    confirmButton: ConfirmButtonPreference,
    onAction: (HomeUiAction) -> Unit,
) {
    // A selected game gets two buttons: options builds a new GameOptionsRequested from the game's
    // id, and open sends the same GameSelected action back unchanged.
    if (primaryAction is HomeUiAction.GameSelected) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            HandheldActionButton(
                hint = HandheldActionHint(glyph = "+", label = stringResource(R.string.home_options)),
                onClick = {
                    onAction(
                        HomeUiAction.GameOptionsRequested(
                            id = primaryAction.id,
                        ),
                    )
                },
                modifier = Modifier.testTag("obnofen-action-home-options"),
            )
            HandheldActionButton(
                hint = HandheldActionHint(glyph = glyph(confirmButton), label = stringResource(R.string.home_open)),
                onClick = { onAction(primaryAction) },
                modifier = Modifier.testTag("obnofen-action-home-confirm"),
            )
        }
    } else {
        // Both branches use the same confirm test tag, so tests find the confirm button whichever
        // label it shows.
        HandheldActionButton(
            hint = HandheldActionHint(glyph = glyph(confirmButton), label = stringResource(R.string.home_select)),
            onClick = { onAction(primaryAction) },
            modifier = Modifier.testTag("obnofen-action-home-confirm"),
        )
    }
}

/**
 * The when has no else, so a new preference value will not compile until it gets its own letter
 * here.
 */
private fun glyph(confirmButton: ConfirmButtonPreference): String =
    when (confirmButton) {
        ConfirmButtonPreference.SOUTH -> "A"
        ConfirmButtonPreference.EAST -> "B"
    }
