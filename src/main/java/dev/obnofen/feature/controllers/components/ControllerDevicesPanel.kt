/*
 * Builds the controller-device column of the controllers screen from a ControllersUiState. It
 * shows a header glyph and a connection summary, then either an empty-state description or a list
 * of selectable device tiles, followed by a last-input strip and a scope note. Selection flows one
 * way: a tile click sends DeviceSelected with that tile's deviceId through onAction, and the panel
 * redraws from whatever selectedDeviceId the next state carries. Each tile is registered with the
 * HandheldFocusCoordinator under an id derived from its deviceId, so focus targets follow the
 * current device list.
 */
package dev.obnofen.feature.controllers.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.obnofen.core.designsystem.FocusedSurface
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.designsystem.HandheldFocusTreatment
import dev.obnofen.core.designsystem.handheldFocusTarget
import dev.obnofen.feature.controllers.ControllerDeviceUi
import dev.obnofen.feature.controllers.ControllersFocusIds
import dev.obnofen.feature.controllers.ControllersUiAction
import dev.obnofen.feature.controllers.ControllersUiState
import dev.obnofen.feature.controllers.R

/**
 * Entry point of the panel; it holds no state of its own apart from the remembered scroll
 * position, so everything shown comes from state on each recomposition.
 */
@Composable
internal fun ControllerDevicesPanel(
    state: ControllersUiState,
    onAction: (ControllersUiAction) -> Unit,
    focusCoordinator: HandheldFocusCoordinator,
    modifier: Modifier = Modifier,
) {
    // Padding is applied before verticalScroll, so the 24dp end gap stays outside the scrolling
    // content, and content taller than the available height scrolls instead of being clipped.
    Column(
        modifier = modifier
            .padding(end = 24.dp)
            .verticalScroll(rememberScrollState())
            .testTag("obnofen-controllers-device-stage"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ControllerPadGlyph(
            tint = MaterialTheme.colorScheme.onBackground,
            modifier = Modifier
                .width(106.dp)
                .height(67.dp)
                .testTag("obnofen-controllers-host-illustration"),
        )
        Text(
            text = stringResource(R.string.controllers_subtitle),
            modifier = Modifier.padding(vertical = 8.dp),
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
        // The status line and its colour both branch on the same emptiness check: with no devices
        // it shows the not-connected text in onSurfaceVariant, and with, for example, two devices
        // it formats the connected-count string with 2 and uses primary.
        Text(
            text = if (state.devices.isEmpty()) {
                stringResource(R.string.controllers_not_connected)
            } else {
                stringResource(R.string.controllers_connected_count, state.devices.size)
            },
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            color = if (state.devices.isEmpty()) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                MaterialTheme.colorScheme.primary
            },
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The empty-state text is limited to 86% of the box width so that it wraps with
            // margins on both sides; the device stage gets the full width.
            if (state.devices.isEmpty()) {
                Text(
                    text = stringResource(R.string.controllers_none_description),
                    modifier = Modifier.fillMaxWidth(0.86f),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            } else {
                ConnectedDeviceStage(state, onAction, focusCoordinator)
            }
        }
        // The last-input strip is shown whether or not any device is connected.
        LastInputStrip(state.lastInputLabel)
        Text(
            text = stringResource(R.string.controllers_capability_scope),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Lays out one tile per device and, under the tiles, the details of the selected device when one
 * matches.
 */
@Composable
private fun ConnectedDeviceStage(
    state: ControllersUiState,
    onAction: (ControllersUiAction) -> Unit,
    focusCoordinator: HandheldFocusCoordinator,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterVertically),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Tiles keep the order of state.devices. Any tile whose deviceId equals
            // selectedDeviceId is marked selected, so an id that matches no device leaves every
            // tile unselected.
            state.devices.forEach { device ->
                ControllerDeviceTile(
                    device = device,
                    selected = state.selectedDeviceId == device.deviceId,
                    onClick = { onAction(ControllersUiAction.DeviceSelected(device.deviceId)) },
                    modifier = Modifier.handheldFocusTarget(
                        ControllersFocusIds.device(device.deviceId),
                        focusCoordinator,
                    ),
                )
            }
        }
        // This uses the first device whose id matches, so the detail line disappears when the
        // selected id is not in the list.
        state.selectedDevice()?.let {
            SelectedDeviceLine(it)
        }
    }
}

/**
 * A single device row whose look depends only on the selected flag; the click is handed back to
 * the caller rather than handled here.
 */
@Composable
private fun ControllerDeviceTile(
    device: ControllerDeviceUi,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // FocusedSurface supplies the click and focus handling, and its container is transparent and
    // rectangular so that the inner border drawn below forms the visible frame.
    FocusedSurface(
        onClick = onClick,
        treatment = HandheldFocusTreatment.ARTWORK,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 62.dp)
            .testTag("obnofen-action-controller-device-${device.deviceId}")
            .semantics { this.selected = selected },
        shape = RectangleShape,
        containerColor = Color.Transparent,
    ) {
        // A selected tile gets a 2dp primary border, and an unselected one gets a 1dp outline
        // border at 55% alpha.
        Row(
            modifier = Modifier
                .border(
                    width = if (selected) 2.dp else 1.dp,
                    color = if (selected) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.outline.copy(alpha = 0.55f)
                    },
                )
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ControllerPadGlyph(
                tint = if (selected) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                modifier = Modifier
                    .width(31.dp)
                    .height(23.dp),
            )
            // Weight 1 gives the text column all the width left after the glyph and the 7dp
            // spacing, so long names wrap to two lines and then ellipsize instead of pushing the
            // row wider.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = device.name,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The match is an exact, case-sensitive string comparison; any other label is
                // displayed unchanged.
                Text(
                    // The untranslated placeholder is swapped for the localized one.
                    text = if (device.batteryLabel == "Not reported") {
                        stringResource(R.string.controllers_not_reported)
                    } else {
                        device.batteryLabel
                    },
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Fixed at 35dp high with a single ellipsized line, so long labels never change the panel's
 * layout.
 */
@Composable
private fun LastInputStrip(lastInputLabel: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(35.dp)
            .testTag("obnofen-controllers-last-input"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(7.dp)
                .background(MaterialTheme.colorScheme.primary, CircleShape),
        )
        // ifBlank treats both an empty label and one made only of whitespace as absent and shows
        // the empty-input string instead.
        Text(
            text = lastInputLabel.ifBlank { stringResource(R.string.controllers_last_input_empty) },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Five label lines describe the selected device: family, connection, axis count, analog triggers
 * and vibration.
 */
@Composable
private fun SelectedDeviceLine(device: ControllerDeviceUi) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = device.family,
            style = MaterialTheme.typography.labelSmall,
        )
        // A connection value equal to that exact fallback text is replaced with the localized
        // not-reported string; any other value is appended after the localized label and a colon.
        Text(
            text = stringResource(R.string.controllers_connection) + ": " + if (device.connection == "Connection type unavailable") {
                stringResource(R.string.controllers_not_reported)
            } else {
                device.connection
            },
            style = MaterialTheme.typography.labelSmall,
        )
        // axisCount serves both as the quantity that picks the plural form and as the format
        // argument, so a count of 1 selects the singular form with 1 filled in.
        Text(
            text = pluralStringResource(R.plurals.controllers_axes_value, device.axisCount, device.axisCount),
            style = MaterialTheme.typography.labelSmall,
        )
        // A false flag shows not-reported rather than a negative, so "not detected" and "unknown"
        // look the same to the user.
        Text(
            text = stringResource(R.string.controllers_analog_triggers) + ": " + stringResource(
                if (device.hasAnalogTriggers) R.string.controllers_detected else R.string.controllers_not_reported,
            ),
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            text = stringResource(R.string.controllers_vibration) + ": " + stringResource(
                if (device.hasVibrator) R.string.controllers_detected else R.string.controllers_not_reported,
            ),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Returns null when selectedDeviceId matches no entry, including when the list is empty.
 */
private fun ControllersUiState.selectedDevice(): ControllerDeviceUi? =
    devices.firstOrNull { it.deviceId == selectedDeviceId }
