/*
 * Draws a horizontal row of selectable tabs, one per CloudLibraryTab entry, for a screen driven by
 * touch or by a controller or keyboard. Each tab registers as a handheld focus target under the id
 * from cloudLibraryTabFocus, which is also used when moving focus between tabs. The caller owns
 * the selected tab: the row only reports choices through onSelect and never stores selection
 * itself. Key handling moves selection and focus sideways, hands focus back to the rail or
 * downward through callbacks, and confirms a tab on release.
 */
package dev.obnofen.feature.backup

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.designsystem.handheldFocusTarget
import dev.obnofen.input.controller.FocusId

/**
 * Fixed focus ids exposed internally, so code requesting focus by these ids matches targets
 * registered with the same strings.
 */
internal val BACKUP_REFRESH_FOCUS = FocusId("backup-refresh")
internal val BACKUP_BACK_FOCUS = FocusId("backup-back")

/**
 * The selected tab drives both styling and which tab counts as active. returnToRail and onMoveDown
 * only notify the caller; any focus change they need happens there.
 */
@Composable
fun CloudLibraryTabs(
    selected: CloudLibraryTab,
    focus: HandheldFocusCoordinator,
    returnToRail: () -> Unit,
    onSelect: (CloudLibraryTab) -> Unit,
    onMoveDown: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup()
            .testTag("backup-cloud-library-tabs"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The entry index locates sideways neighbours, so tab order on screen follows enum
        // declaration order.
        CloudLibraryTab.entries.forEachIndexed { index, tab ->
            val active = selected == tab
            // One shape serves both clip and border, so the outline follows the clipped background
            // corners.
            val shape = RoundedCornerShape(8.dp)
            Tab(
                selected = active,
                onClick = { onSelect(tab) },
                modifier = Modifier
                    .weight(1f)
                    .height(42.dp)
                    .clip(shape)
                    .background(
                        if (active) {
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)
                        } else {
                            MaterialTheme.colorScheme.surfaceVariant
                        },
                    )
                    .border(
                        1.dp,
                        if (active) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.outlineVariant
                        },
                        shape,
                    )
                    .testTag("backup-cloud-tab-${tab.name}")
                    .handheldFocusTarget(cloudLibraryTabFocus(tab), focus)
                    .onPreviewKeyEvent { event ->
                        when {
                            // Left/right move between tabs; moving left of the first tab returns to the rail.
                            event.key == Key.DirectionLeft || event.nativeKeyEvent.keyCode == 21 ||
                                event.key == Key.DirectionRight || event.nativeKeyEvent.keyCode == 22 -> {
                                // The callbacks run only on KeyDown, but the branch returns true
                                // for every event type, so the matching KeyUp is also consumed.
                                if (event.type == KeyEventType.KeyDown) {
                                    // A left key gives step -1 and any right key gives +1; for
                                    // example, index 1 moving left gives newIndex 0.
                                    val step = if (event.key == Key.DirectionLeft || event.nativeKeyEvent.keyCode == 21) -1 else 1
                                    val newIndex = index + step
                                    // Only a left press on the first tab (index 0) reaches -1 and
                                    // leaves the row.
                                    if (newIndex < 0) {
                                        returnToRail()
                                    } else {
                                        // A right press on the last tab gives an index past the
                                        // end; getOrNull yields null, so nothing happens, yet the
                                        // key is still consumed.
                                        CloudLibraryTab.entries.getOrNull(newIndex)?.let { new ->
                                            onSelect(new)
                                            // Selection and focus move together, so the focused
                                            // tab is always the one just selected.
                                            focus.requestFocus(cloudLibraryTabFocus(new))
                                        }
                                    }
                                }
                                true
                            }
                            event.key == Key.DirectionDown || event.nativeKeyEvent.keyCode == 20 -> {
                                // Downward movement is left entirely to the caller.
                                if (event.type == KeyEventType.KeyDown) onMoveDown()
                                true
                            }
                            event.key in listOf(Key.ButtonA, Key.Enter, Key.DirectionCenter, Key.Spacebar) ||
                                event.nativeKeyEvent.keyCode in listOf(96, 23, 66) -> {
                                // Confirm keys act on KeyUp, so one press and release calls
                                // onSelect once.
                                if (event.type == KeyEventType.KeyUp) onSelect(tab)
                                true
                            }
                            else -> false
                        }
                    },
                text = {
                    Text(
                        text = when (tab) {
                            // The when covers every enum entry as an expression, so adding a
                            // CloudLibraryTab entry fails to compile until it gets a label.
                            CloudLibraryTab.UPLOADED_GAMES -> "已上传游戏"
                            CloudLibraryTab.BAIDU_FILES -> "网盘自存游戏"
                        },
                        fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
                        style = MaterialTheme.typography.labelLarge,
                    )
                },
                selectedContentColor = MaterialTheme.colorScheme.primary,
                unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Builds the same string as the tab's testTag. The id must match between registration in
 * handheldFocusTarget and requestFocus, or focus moves fail to find the tab.
 */
fun cloudLibraryTabFocus(tab: CloudLibraryTab): FocusId = FocusId("backup-cloud-tab-${tab.name}")
