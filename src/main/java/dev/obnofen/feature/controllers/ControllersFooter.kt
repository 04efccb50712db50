/*
 * Draws the bottom bar of the controllers screen: a thin divider above one row that holds an
 * optional saving message, optional select and adjust hints, and a back action. While saving, the
 * message appears and the back button is disabled. The east flag swaps which face-button letter
 * stands for select and which for back, and testing turns the back action into a Start-labelled
 * stop control. The button joins the shared focus coordinator under the Back id so focus
 * navigation can reach it.
 */
package dev.obnofen.feature.controllers

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldActionButton
import dev.obnofen.core.designsystem.HandheldActionDensity
import dev.obnofen.core.designsystem.HandheldActionHint
import dev.obnofen.core.designsystem.HandheldActionLabel
import dev.obnofen.core.designsystem.HandheldControlMetrics
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.designsystem.HandheldSpacing
import dev.obnofen.core.designsystem.handheldFocusTarget

/**
 * All state comes from the caller, and onBack fires for both back and stop-testing because one
 * button serves both.
 */
@Composable
internal fun ControllersFooter(
    saving: Boolean,
    showSelectHint: Boolean,
    onBack: () -> Unit,
    focusCoordinator: HandheldFocusCoordinator,
    modifier: Modifier = Modifier,
    testing: Boolean = false,
    east: Boolean = false,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A 1dp divider in the outline colour at 58% alpha separates the footer from the content
        // above.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(MaterialTheme.colorScheme.outline.copy(alpha = 0.58f)),
        )
        // The row is as tall as the minimum touch target, and spacedBy with Alignment.End packs
        // its children against the right edge.
        Row(
            modifier = Modifier.fillMaxWidth().height(HandheldControlMetrics.minimumTouchTarget),
            horizontalArrangement = Arrangement.spacedBy(HandheldSpacing.small, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted child takes all leftover width, so the saving text grows leftward while
            // the hints and button stay on the right.
            if (saving) {
                Text(
                    text = stringResource(R.string.controllers_saving),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                )
            } else {
                // An empty weighted spacer keeps the same right-packed layout when nothing is
                // saving.
                Spacer(Modifier.weight(1f))
            }
            if (showSelectHint) {
                // With east true, select shows "B" and back shows "A"; otherwise select is "A" and
                // back is "B".
                HandheldActionLabel(
                    action = HandheldActionHint(if (east) "B" else "A", stringResource(R.string.controllers_select)),
                    density = HandheldActionDensity.COMPACT,
                )
                HandheldActionLabel(
                    action = HandheldActionHint("↔", stringResource(R.string.controllers_adjust)),
                    density = HandheldActionDensity.COMPACT,
                )
            }
            // Testing takes precedence over east, so a test always shows "Start" with the stop
            // label; the button keeps at least 104dp width and ignores clicks while saving.
            HandheldActionButton(
                hint = HandheldActionHint(
                    glyph = if (testing) "Start" else if (east) "A" else "B",
                    label = stringResource(if (testing) R.string.controllers_test_stop else R.string.controllers_back),
                ),
                onClick = onBack,
                enabled = !saving,
                modifier = Modifier
                    .widthIn(min = 104.dp)
                    .testTag("obnofen-action-controllers-back")
                    .handheldFocusTarget(ControllersFocusIds.Back, focusCoordinator),
                density = HandheldActionDensity.COMPACT,
            )
        }
    }
}
