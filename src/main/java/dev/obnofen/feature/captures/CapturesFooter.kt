/*
 * Draws the bottom bar of the captures screen: a faint divider line above a row holding a
 * controller mark on the left and four glyph-labelled actions pushed to the right. CapturesFooter
 * decides which actions can be pressed and which may take controller focus, based on the current
 * selection and the enabled flag. It passes each action through CaptureFooterAction. That helper
 * turns every action into a compact HandheldActionButton with a fixed width, a test tag and a
 * focus target registered on the shared coordinator under its own FocusId.
 */
package dev.obnofen.feature.captures

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldActionButton
import dev.obnofen.core.designsystem.HandheldActionDensity
import dev.obnofen.core.designsystem.HandheldActionHint
import dev.obnofen.core.designsystem.HandheldActionTone
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.designsystem.HandheldShellMetrics
import dev.obnofen.core.designsystem.HandheldSpacing
import dev.obnofen.core.designsystem.handheldFocusTarget
import dev.obnofen.input.controller.FocusId

/**
 * A null selected means no capture is chosen, so delete and open are disabled and filter alone is
 * controller-focusable. When enabled is false, all four actions are disabled regardless of the
 * selection.
 */
@Composable
internal fun CapturesFooter(
    selected: ArtifactItemUi?,
    enabled: Boolean,
    focusCoordinator: HandheldFocusCoordinator,
    onFilter: () -> Unit,
    onDelete: () -> Unit,
    onBack: () -> Unit,
    onOpen: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // One-dp divider drawn across the full width in the theme outline color at 58% alpha.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(MaterialTheme.colorScheme.outline.copy(alpha = 0.58f))
                .testTag("obnofen-captures-footer-rule"),
        )
        // The bar height comes from the shared shell metrics, and its children are centered
        // vertically with small spacing between each pair.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(HandheldShellMetrics.bottomBarHeight)
                .testTag("obnofen-captures-footer"),
            horizontalArrangement = Arrangement.spacedBy(HandheldSpacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CaptureControllerMark(
                modifier = Modifier
                    .size(width = 30.dp, height = 17.dp)
                    .testTag("obnofen-captures-controller-mark"),
            )
            // The weighted spacer takes all leftover width, so the mark stays at the start and the
            // four actions pack against the end edge.
            Spacer(modifier = Modifier.weight(1f))
            // Filter stays usable with no selection. It is the only footer action that can become
            // controller-focusable, and only while nothing is selected.
            CaptureFooterAction(
                glyph = "Y",
                label = stringResource(R.string.captures_filter),
                enabled = enabled,
                controllerFocusable = selected == null,
                focusId = CapturesFocusIds.Filter,
                focusCoordinator = focusCoordinator,
                tag = "filter",
                onClick = onFilter,
            )
            // Delete needs both enabled and a selection, and it uses the danger tone. It is never
            // controller-focusable, yet it still registers its focus id with the coordinator.
            CaptureFooterAction(
                glyph = "X",
                label = stringResource(R.string.captures_delete),
                enabled = enabled && selected != null,
                controllerFocusable = false,
                focusId = CapturesFocusIds.Delete,
                focusCoordinator = focusCoordinator,
                tag = "delete",
                danger = true,
                onClick = onDelete,
            )
            // Back depends only on enabled, so it can be pressed with or without a selection.
            CaptureFooterAction(
                glyph = "B",
                label = stringResource(R.string.captures_back),
                enabled = enabled,
                controllerFocusable = false,
                focusId = CapturesFocusIds.Back,
                focusCoordinator = focusCoordinator,
                tag = "back",
                onClick = onBack,
            )
            // Open follows the same enabled rule as delete, so both turn off together whenever
            // selected becomes null.
            CaptureFooterAction(
                glyph = "A",
                label = stringResource(R.string.captures_open),
                enabled = enabled && selected != null,
                controllerFocusable = false,
                focusId = CapturesFocusIds.Open,
                focusCoordinator = focusCoordinator,
                tag = "open",
                onClick = onOpen,
            )
        }
    }
}

/**
 * Every footer action uses compact density, and danger switches the tone from NORMAL to DANGER.
 * The focus target is attached after the width and the test tag in the modifier chain.
 */
@Composable
private fun CaptureFooterAction(
    glyph: String,
    label: String,
    enabled: Boolean,
    controllerFocusable: Boolean,
    focusId: FocusId,
    focusCoordinator: HandheldFocusCoordinator,
    tag: String,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    // The tag picks the fixed width and builds the test tag "obnofen-action-captures-$tag", so
    // renaming a tag changes both. For example, "filter" is 92dp and "back" or "open" falls
    // through to 78dp.
    HandheldActionButton(
        hint = HandheldActionHint(glyph = glyph, label = label),
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .width(
                when (tag) {
                    "filter" -> 92.dp
                    "delete" -> 86.dp
                    else -> 78.dp
                },
            )
            .testTag("obnofen-action-captures-$tag")
            .handheldFocusTarget(
                focusId = focusId,
                coordinator = focusCoordinator,
            ),
        controllerFocusable = controllerFocusable,
        tone = if (danger) HandheldActionTone.DANGER else HandheldActionTone.NORMAL,
        density = HandheldActionDensity.COMPACT,
    )
}
