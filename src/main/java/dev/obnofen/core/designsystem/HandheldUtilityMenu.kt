/*
 * Draws a full-screen runtime menu: a bold title, a scrolling list of action rows and a close
 * button, all on a nearly opaque background. A preview key handler on the outer column sees key
 * events before the focused row does. It closes the menu on Escape, on Back, or on whatever the
 * controller mapping reports as back. One focus requester goes to the first enabled action, or to
 * the close button when no action is enabled. That requester is handed to the focus helper along
 * with the visibility and that action's id.
 */
package dev.obnofen.core.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun HandheldUtilityMenu(
    title: String,
    actions: List<HandheldUtilityAction>,
    visible: Boolean,
    onAction: (Int) -> Unit,
    onClose: () -> Unit,
    onLegacy: () -> Unit
) {
    // The list row and the close button attach this requester under exclusive conditions, so at
    // most one node holds it.
    val firstFocus = remember { FocusRequester() }
    val eastConfirms = LocalHandheldEastButtonConfirms.current
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background.copy(alpha = 0.96f))
            .testTag("winns-runtime-menu")
            .onPreviewKeyEvent { event ->
                val nativeCode = event.nativeKeyEvent.keyCode
                // The mapping takes eastConfirms, so the same native key code can count as back
                // under one face-button layout and not under the other.
                val padBack = handheldDialogControllerAction(nativeCode, eastConfirms) == HandheldDialogControllerAction.BACK
                val handled = event.key == Key.Escape || event.key == Key.Back || padBack
                // Both key-down and key-up are consumed so neither reaches the focused row, and
                // onClose runs once, on the release.
                if (handled && event.type == KeyEventType.KeyUp) onClose()
                handled
            }
    ) {
        Text(
            title,
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        LazyColumn(Modifier.weight(1f).padding(horizontal = 6.dp).testTag("runtime-menu-list")) {
            // Action ids serve as lazy item keys, so they must be unique in the list; LazyColumn
            // rejects duplicate keys at runtime.
            items(actions, key = { action -> action.id }) { action ->
                HandheldListRow(
                    onClick = { onAction(action.id) },
                    modifier = (if (action == actions.firstOrNull { it.enabled }) Modifier.focusRequester(firstFocus) else Modifier)
                        .testTag("runtime-menu-${action.id}"),
                    enabled = action.enabled,
                    minHeight = 40.dp
                ) {
                    Text(action.label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            item(key = "legacy-menu") {
                HandheldListRow(
                    onClick = onLegacy,
                    modifier = Modifier.testTag("runtime-menu-legacy")
                ) {}
            }
        }
        // When no action is enabled this button takes firstFocus, so the requester always has a
        // target.
        HandheldButton(
            text = (if (eastConfirms) "A" else "B") + "  返回游戏",
            onClick = onClose,
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp)
                .then(if (actions.none { it.enabled }) Modifier.focusRequester(firstFocus) else Modifier)
                .testTag("runtime-menu-close"),
        )
    }

    // The third argument pairs visibility with the first enabled id (null when none is enabled),
    // so it changes when the menu is shown again or a different action becomes the first enabled
    // one.
    RequestHandheldDialogFocus(firstFocus, visible, visible to actions.firstOrNull { it.enabled }?.id)
}
