/*
 * Draws the handheld settings screen: a title bar, a divider, a row split 30/70 between a category
 * pane and a content pane, and a footer, with a storage cleanup dialog on top when the state holds
 * one. State comes in as SettingsUiState and every user intent goes out through onAction, so the
 * screen keeps no state of its own beyond two focus requesters. Both panes get both requesters so
 * each can hand focus to the other. The back key and the X button are caught on the root column
 * before any child sees them.
 */
package dev.obnofen.feature.settings

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldShellMetrics
import dev.obnofen.core.designsystem.handheldBackKey

@Composable
fun SettingsScreen(
    state: SettingsUiState,
    onAction: (SettingsUiAction) -> Unit,
    buildLabel: String? = null
) {
    // Remembered so the same requesters survive recomposition.
    val categoryFocusRequester = remember { FocusRequester() }
    val contentFocusRequester = remember { FocusRequester() }

    // Back dismisses the cleanup dialog while it is open, and only leaves the screen when no
    // dialog is showing.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("obnofen-screen-settings")
            .background(MaterialTheme.colorScheme.background)
            .handheldBackKey(
                onBack = {
                    onAction(
                        if (state.storageCleanupDialog != null) SettingsUiAction.DismissStorageCleanup
                        else SettingsUiAction.Back
                    )
                }
            )
            // The X button restores defaults on release; the key is consumed either way.
            .onPreviewKeyEvent { event ->
                val nativeKeyCode = event.nativeKeyEvent.keyCode
                // Checks both the Compose key and the native key code, so either mapping counts as
                // X.
                val isButtonX = event.key == Key.ButtonX ||
                    nativeKeyCode == KeyEvent.KEYCODE_BUTTON_X
                // Returning false lets every other key keep travelling to the focused children.
                if (!isButtonX) return@onPreviewKeyEvent false
                // Only the release acts, and only if the press was not cancelled, no save is
                // running and no dialog is open. A single press therefore gives at most one
                // RestoreDefaults, and a press during saving does nothing.
                if (
                    event.type == KeyEventType.KeyUp &&
                        !event.nativeKeyEvent.isCanceled &&
                        !state.saving &&
                        state.storageCleanupDialog == null
                ) {
                    onAction(SettingsUiAction.RestoreDefaults)
                }
                true
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SettingsTitleBar(title = stringResource(R.string.settings_title))
        SettingsDivider(modifier = Modifier.testTag("obnofen-settings-title-divider"))
        // weight(1f) gives this row all the height left between the title bar and the footer.
        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = HandheldShellMetrics.horizontalInset),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            SettingsCategoryPane(
                selected = state.selectedCategory,
                onAction = onAction,
                selectedCategoryFocusRequester = categoryFocusRequester,
                contentFocusRequester = contentFocusRequester,
                modifier = Modifier
                    .fillMaxHeight()
                    .weight(0.30f)
            )
            // A null buildLabel from the caller falls back to the development build string
            // resource.
            SettingsContentPane(
                state = state,
                onAction = onAction,
                buildLabel = buildLabel ?: stringResource(R.string.settings_development_build),
                categoryFocusRequester = categoryFocusRequester,
                contentFocusRequester = contentFocusRequester,
                modifier = Modifier
                    .fillMaxHeight()
                    .weight(0.70f)
                    .padding(start = 38.dp)
            )
        }
        // The footer hides or disables nothing itself here; it only receives the saving flag and
        // the confirm button chosen in preferences.
        SettingsFooter(
            saving = state.saving,
            onAction = onAction,
            confirmButton = state.preferences.confirmButton
        )
    }

    // Drawn after the Column so it sits above the screen. It appears under the same non-null check
    // that redirects back and blocks X.
    state.storageCleanupDialog?.let { dialog ->
        StorageCleanupDialog(
            state = dialog,
            onConfirm = { onAction(SettingsUiAction.ConfirmStorageCleanup) },
            onDismiss = { onAction(SettingsUiAction.DismissStorageCleanup) }
        )
    }
}

/**
 * Lays out a fixed 44dp row with the gear glyph and a one-line title that fills the remaining
 * width and ends in an ellipsis when too long.
 */
@Composable
private fun SettingsTitleBar(title: String) {
    // Uses the same horizontal inset as the pane row, so the title lines up with the category pane
    // below.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .padding(horizontal = HandheldShellMetrics.horizontalInset)
            .testTag("obnofen-settings-title-bar"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        SettingsGearGlyph()
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
