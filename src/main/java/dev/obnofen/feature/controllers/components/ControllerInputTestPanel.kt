/*
 * Renders a scrollable panel that shows live controller input from a ControllerProbeSnapshot: the
 * device name, the pressed inputs, the last event and the axis values. The start/stop row sends
 * the negation of probe.active through onTestingChanged, so the caller owns the testing state and
 * supplies each new snapshot. That row also registers with the focus coordinator under the
 * TestToggle id.
 */
package dev.obnofen.feature.controllers.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.designsystem.handheldFocusTarget
import dev.obnofen.feature.controllers.ControllerProbeSnapshot
import dev.obnofen.feature.controllers.ControllersFocusIds
import dev.obnofen.feature.controllers.R

import java.util.Locale

@Composable
fun ControllerInputTestPanel(
	probe: ControllerProbeSnapshot,
	hasDevices: Boolean,
	onTestingChanged: (Boolean) -> Unit,
	focusCoordinator: HandheldFocusCoordinator,
	modifier: Modifier = Modifier,
) {
	Column(
		modifier = modifier
			.verticalScroll(rememberScrollState())
			.testTag("obnofen-controllers-test-page"),
		verticalArrangement = Arrangement.spacedBy(12.dp),
		horizontalAlignment = Alignment.Start,
	) {
		Text(
			text = stringResource(R.string.controllers_test_scope),
			style = MaterialTheme.typography.bodyMedium,
		)
		Text(
			text = stringResource(R.string.controllers_test_exit),
			style = MaterialTheme.typography.bodySmall,
			color = MaterialTheme.colorScheme.onSurfaceVariant,
		)

		ControllerMenuRow(
			title = stringResource(
				if (probe.active) R.string.controllers_test_stop else R.string.controllers_test_start,
			),
			onClick = remember(probe, onTestingChanged) {
				{ onTestingChanged(!probe.active) }
			},
			modifier = Modifier
				.fillMaxWidth()
				.testTag("obnofen-action-controllers-test-toggle")
				.handheldFocusTarget(
					focusId = ControllersFocusIds.TestToggle,
					coordinator = focusCoordinator,
				),
		)

		// This hint adds to the probe fields below and does not replace them.
		if (!hasDevices) {
			Text(
				text = stringResource(R.string.controllers_none_description),
				style = MaterialTheme.typography.bodySmall,
			)
		}

		// A blank name, for example before any input arrives, falls back to the waiting text.
		Text(
			text = probe.deviceName.ifBlank { stringResource(R.string.controllers_test_waiting) },
			style = MaterialTheme.typography.titleMedium,
			modifier = Modifier.testTag("obnofen-controllers-test-device"),
		)

		// A list such as ["A", "B"] gives "A · B". An empty list joins to "", which becomes a
		// dash.
		val pressedText = probe.pressed.joinToString(" · ").ifBlank { "—" }
		Text(
			text = stringResource(R.string.controllers_test_pressed, pressedText),
			modifier = Modifier.testTag("obnofen-controllers-test-pressed"),
		)
		Text(
			text = probe.lastEvent.ifBlank { "—" },
			style = MaterialTheme.typography.bodySmall,
		)

		// When there are no axes, the chunked loop below emits no rows, so this message is the
		// only axis output.
		if (probe.axes.isEmpty()) {
			Text(
				text = stringResource(R.string.controllers_test_axes_empty),
				style = MaterialTheme.typography.bodySmall,
			)
		}

		// Axes go three per row, so 7 axes give rows of 3, 3 and 1. Each cell has weight 1f, so a
		// lone cell spans the full width.
		probe.axes.entries
			.chunked(3)
			.forEach { row ->
				Row(
					modifier = Modifier.fillMaxWidth(),
					horizontalArrangement = Arrangement.spacedBy(12.dp),
					verticalAlignment = Alignment.Top,
				) {
					// Locale.ROOT keeps a decimal point in every device locale, so 0.5 shows as
					// "0.50".
					row.forEach { (axis, value) ->
						Text(
							text = "$axis  ${"%.2f".format(Locale.ROOT, value)}",
							modifier = Modifier.weight(1f),
							style = MaterialTheme.typography.bodyMedium,
						)
					}
				}
			}
	}
}
