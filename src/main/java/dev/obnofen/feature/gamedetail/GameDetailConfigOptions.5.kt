/*
 * Renders the runtime configuration screen from a GameDetailUiState. The selected section is held
 * in local remembered state, and every change is also reported upward through onAction. The
 * navigation column writes that section, and the content column reads it to choose which items
 * configSectionItems emits, handing onAction down for option edits. Because loading is checked
 * first, the loading flag hides any config already present.
 */
package dev.obnofen.feature.gamedetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldLoadingIndicator
import dev.obnofen.core.designsystem.HandheldSettingsNavigation
import dev.obnofen.core.designsystem.HandheldSettingsPage
import dev.obnofen.core.designsystem.RuntimeSettingsSection

// Settings page: a navigation column on the left and, on the right,
// either a loading indicator, an error message or the list of options.
@Composable
fun GameDetailConfigOptions(
    state: GameDetailUiState,
    onAction: (GameDetailAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The selected section survives recomposition but restarts at Video whenever this composable
    // re-enters composition; it does not read any section stored in state.
    var section by remember { mutableStateOf(RuntimeSettingsSection.Video) }
    HandheldSettingsPage(modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The local section is set before the action is dispatched, so the content switches at
            // once whatever the handler does with the action.
            HandheldSettingsNavigation(
                section = section,
                onSectionChange = { next ->
                    section = next
                    onAction(GameDetailAction.ConfigSectionChanged(next))
                },
                modifier = Modifier.fillMaxWidth(0.27f).fillMaxHeight(),
            )
            // Weight 1f gives this column all the width left after the 27% navigation column and
            // the 28 dp gap.
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                when {
                    state.configLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        HandheldLoadingIndicator()
                    }
                    // Reached only when not loading and config is null: operationError is shown if
                    // set, otherwise a fixed fallback message, both in the theme's error colour.
                    state.config == null -> Text(state.operationError ?: "无法读取运行配置", color = MaterialTheme.colorScheme.error)
                    // Keyed by section so each section gets its own list state
                    else -> key(section) {
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                        ) {
                            // Only this branch runs with a non-null config and loading false, so
                            // the items always get a loaded config.
                            configSectionItems(
                                section = section,
                                config = state.config,
                                onAction = onAction,
                            )
                        }
                    }
                }
            }
        }
    }
}
