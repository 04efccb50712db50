/*
 * Renders one row of a handheld settings navigation list: it draws the title of the section at the
 * given index, highlighted if it is the selected section, and binds the row to that section's
 * focus requester. A click reports the section through onSelected. A focus change can also report
 * it while the shared directionalSelection flag is set.
 */
package dev.obnofen.core.designsystem

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.unit.dp

class HandheldSettingsNavigationItemContent(
    private val items: List<RuntimeSettingsSection>,
    private val selected: RuntimeSettingsSection,
    private val focusTargets: Map<RuntimeSettingsSection, FocusRequester>,
    private val inputMode: InputModeManager,
    private val focusManager: FocusManager,
    private val onSelected: (RuntimeSettingsSection) -> Unit,
    private val directionalSelection: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the list lookup throws.
        val section = items[index]
        val isSelected = selected == section
        // getValue throws if focusTargets has no requester for this section, so every item needs
        // an entry.
        val itemModifier = Modifier.focusRequester(focusTargets.getValue(section))
        val onClick = remember(section, onSelected, inputMode, focusManager) {
            {
                // Focus is cleared only in touch mode; other input modes keep focus on the row as
                // it is selected.
                if (inputMode.inputMode == InputMode.Touch) focusManager.clearFocus()
                onSelected(section)
            }
        }
        // A section reached by directional navigation becomes the selected one once.
        val onFocused = remember(section, selected, onSelected) {
            {
                // The flag is read when focus arrives. Resetting it means later focus moves select
                // nothing until it is set true again. Focusing the already selected section leaves
                // the flag set.
                if (directionalSelection.value && selected != section) {
                    directionalSelection.value = false
                    onSelected(section)
                }
            }
        }
        HandheldListRow(
            onClick = onClick,
            modifier = itemModifier,
            selected = isSelected,
            minHeight = 42.dp,
            onFocused = onFocused,
        ) {
            Text(
                text = section.title,
                color = if (selected == section) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
