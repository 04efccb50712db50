/*
 * Builds the Compose pieces of the handheld settings screen: a vertical section list that responds
 * to keys and draws its own scroll indicator, an alternative row of section tabs, a page frame
 * with a header, a body and a footer holding the status and buttons, and section titles. Both the
 * list and the tabs iterate RuntimeSettingsSection in enum order and report choices through
 * onSelected. Focus goes through FocusRequesters handed to RegisterHandheldRecoveryFocus and
 * RequestHandheldDialogFocus. Two plain helpers turn runtime config data into display text and
 * assign each config field to a section.
 */
package dev.obnofen.core.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.obnofen.core.domain.RuntimeConfigEditor
import dev.obnofen.core.domain.RuntimeConfigEntry
import dev.obnofen.core.domain.RuntimeConfigField

@Composable
fun HandheldSettingsNavigation(
    selected: RuntimeSettingsSection,
    onSelected: (RuntimeSettingsSection) -> Unit,
    modifier: Modifier = Modifier,
) {
    // One FocusRequester per section, created once and kept across recompositions, so the item
    // content and the focus helpers always share the same requester objects.
    val itemFocus = remember { RuntimeSettingsSection.entries.associateWith { FocusRequester() } }
    val inputMode = LocalInputModeManager.current
    val focusManager = LocalFocusManager.current
    // Remembered without keys, so it keeps the requester of the section selected at first
    // composition. Later changes to selected do not change what RequestHandheldDialogFocus
    // receives below.
    val selectedFocus = remember { itemFocus.getValue(selected) }
    // Shared with every item's content. It is true while an up or down key is pressed and false
    // after that key is released, as set by the key handler below.
    val entrySelection = remember { mutableStateOf(false) }
    // Unlike selectedFocus, this is looked up from the current selected value on every
    // recomposition, so it follows the selection.
    RegisterHandheldRecoveryFocus(itemFocus.getValue(selected))
    val listState = rememberLazyListState()
    val indicatorColor = MaterialTheme.colorScheme.onSurfaceVariant

    Box(
        // Remember whether an up/down key is currently held; the event is never consumed.
        modifier = modifier.onPreviewKeyEvent { event ->
            if (event.key == Key.DirectionDown || event.key == Key.DirectionUp) {
                entrySelection.value = event.type == KeyEventType.KeyDown
            }
            false
        },
        contentAlignment = Alignment.TopStart,
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(end = 10.dp)
                .testTag("obnofen-settings-navigation"),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            val sections = RuntimeSettingsSection.entries
            items(
                count = sections.size,
                key = HandheldSettingsNavigationItemsDefault2({ (it as RuntimeSettingsSection).name }, sections),
                contentType = HandheldSettingsNavigationItemsDefault3(HandheldSettingsNavigationItemsDefault1, sections),
            ) { index ->
                HandheldSettingsNavigationItemContent(
                    sections, selected, itemFocus, inputMode, focusManager, onSelected, entrySelection,
                ).invoke(this, index)
            }
        }
        // Scroll indicator drawn along the right edge while the list can scroll.
        Canvas(Modifier.align(Alignment.CenterEnd).width(2.dp).fillMaxHeight()) {
            // Draws nothing when the whole list fits, because then neither scroll direction is
            // possible.
            if (listState.canScrollBackward || listState.canScrollForward) {
                // Row height is measured from the first visible item; with no visible items
                // nothing is drawn.
                val first = listState.layoutInfo.visibleItemsInfo.firstOrNull() ?: return@Canvas
                val itemHeight = first.size.toFloat()
                // Total height is estimated as the first visible row's height times the item
                // count, so rows of different heights make the thumb's size and position
                // approximate. For example, 6 rows of 40px give 240px.
                val contentHeight = itemHeight * listState.layoutInfo.totalItemsCount
                val viewportHeight = listState.layoutInfo.viewportEndOffset -
                    listState.layoutInfo.viewportStartOffset
                // The thumb's share of the track equals the share of content that is visible. A
                // 160px viewport over 240px of content on a 160px track gives about 106.7px. The
                // 20dp minimum is applied first and the track height caps it, so a track shorter
                // than 20dp is filled completely.
                val thumbHeight = ((viewportHeight / contentHeight) * size.height)
                    .coerceAtLeast(20.dp.toPx())
                    .coerceAtMost(size.height)
                // Scrolled pixels divided by the maximum scroll, clamped to 0..1. The floor of 1
                // avoids dividing by zero or by a negative number when the content barely fits.
                // For example, index 1 with a 10px offset gives 50 / 80 = 0.625.
                val progress = ((listState.firstVisibleItemIndex * itemHeight +
                    listState.firstVisibleItemScrollOffset)
                    / (contentHeight - viewportHeight).coerceAtLeast(1f))
                    .coerceIn(0f, 1f)
                // Continuing the example, top is 0.625 × (160 − 106.7) ≈ 33.3px, so the thumb
                // reaches the bottom of the track only at progress 1.
                val top = progress * (size.height - thumbHeight)
                // The stroke is as wide as the canvas and centered on it, and the round caps
                // extend half a stroke past each end of the line.
                drawLine(
                    color = indicatorColor.copy(alpha = 0.45f),
                    start = Offset(size.width / 2f, top),
                    end = Offset(size.width / 2f, top + thumbHeight),
                    strokeWidth = size.width,
                    cap = StrokeCap.Round,
                )
            }
        }
    }
    RequestHandheldDialogFocus(selectedFocus)
}

@Composable
fun HandheldSettingsPage(
    title: String,
    subtitle: String? = null,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    status: String? = null,
    statusIsError: Boolean = false,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // Keyed on status, so any new status text, null included, recreates the flag as false. A
    // detail dialog opened for one message closes when the message changes.
    var statusVisible by remember(status) { mutableStateOf(false) }
    // The column stacks a 50dp header, a rule, a body that takes all the remaining height, a rule
    // and a 48dp footer. The caller's content runs inside the body Column, so ColumnScope
    // modifiers such as weight apply there.
    Column(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Row(
            Modifier.fillMaxWidth().height(50.dp).padding(horizontal = 28.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Text(title, fontWeight = FontWeight.Normal, style = MaterialTheme.typography.headlineMedium)
            // With weight 1f the subtitle takes the rest of the header row and is cut to one
            // ellipsized line. Without a subtitle, the header shows only the title.
            subtitle?.let {
                Text(
                    it,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        SettingsRule(Modifier.padding(horizontal = 28.dp))
        Column(
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = 28.dp, vertical = 8.dp),
            content = content,
        )
        SettingsRule(Modifier.padding(horizontal = 28.dp))
        Row(
            Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 28.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // With weight 1f the status text takes the free width and pushes the buttons to the
            // right edge. A null status shows as empty text, so the footer layout does not shift.
            Text(
                status.orEmpty(),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                color = if (statusIsError) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The detail button appears only for an error status that is not blank. Its click is
            // the only place that sets statusVisible to true.
            if (statusIsError && !status.isNullOrBlank()) {
                HandheldActionButton(
                    hint = HandheldActionHint("!", "详情"),
                    onClick = { statusVisible = true },
                    density = HandheldActionDensity.COMPACT,
                )
            }
            // Caller actions sit after the detail button, so the back button always ends the row.
            actions()
            HandheldActionButton(
                hint = HandheldActionHint("B", "返回"),
                onClick = onBack,
                density = HandheldActionDensity.COMPACT,
            )
        }
    }
    // The null check also smart-casts status to String for the dialog text. Both dismissing the
    // dialog and the close button clear the flag.
    if (statusVisible && status != null) {
        HandheldDialogFrame(
            title = "操作未完成",
            onDismissRequest = { statusVisible = false },
            actions = {
                HandheldButton(
                    text = "关闭",
                    onClick = { statusVisible = false },
                    modifier = Modifier.align(Alignment.End),
                )
            },
        ) {
            // Scrolls vertically so long error messages can still be read inside the dialog frame.
            Text(status, modifier = Modifier.verticalScroll(rememberScrollState()), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
fun HandheldSettingsSectionTitle(title: String, detail: String? = null) {
    // Title is followed by a 14dp gap and an optional one-line detail, which is ellipsized when
    // too long.
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 14.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(title, fontWeight = FontWeight.Normal, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.width(14.dp))
        detail?.let {
            Text(
                it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
fun HandheldSettingsTabs(
    selected: RuntimeSettingsSection,
    onSelected: (RuntimeSettingsSection) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each tab has weight 1f, so every section gets an equal share of the row width, in enum
    // order.
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        RuntimeSettingsSection.entries.forEach { section ->
            HandheldListRow(
                onClick = { onSelected(section) },
                modifier = Modifier.weight(1f),
                selected = selected == section,
                minHeight = 42.dp,
                onFocused = { if (selected != section) onSelected(section) },
            ) {
                Text(
                    section.title,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    color = if (selected == section) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Structured entries summarize their parameters, non-blank EXEC_ARGS get a fixed edit label, and
 * every other entry shows its own label.
 */
fun RuntimeConfigEntry.settingsValueLabel(): String =
    if (editor == RuntimeConfigEditor.STRUCTURED) {
        // Only parameters keyed "version" contribute. Each shows the label of the option whose
        // value matches, or its raw value when no option matches, and blank or repeated results
        // are dropped.
        val summaries = parameters
            .filter { it.key == "version" }
            .map { parameter ->
                parameter.options
                    .firstOrNull { it.value == parameter.value }
                    ?.label
                    ?: parameter.value
            }
            .filter { it.isNotBlank() }
            .distinct()
        // Summaries are joined by " / " and followed by the parameter count. For example, one
        // version parameter whose matching option label is "Two", out of 3 parameters, gives "Two
        // · 3 项参数"; with no summaries the result is just "3 项参数".
        val prefix = if (summaries.isEmpty()) "" else summaries.joinToString(" / ") + " · "
        prefix + parameters.size + " 项参数"
    } else if (field == RuntimeConfigField.EXEC_ARGS && value.isNotBlank()) {
        "自定义参数 · 编辑"
    } else {
        label
    }

/**
 * This when is used as an expression and has no else branch, so every field must be listed. A new
 * RuntimeConfigField constant needs a section here before the code compiles.
 */
fun RuntimeConfigField.settingsSection(): RuntimeSettingsSection =
    when (this) {
        RuntimeConfigField.RUNTIME_FAMILY,
        RuntimeConfigField.WINE_VERSION,
        RuntimeConfigField.EXEC_ARGS,
        -> RuntimeSettingsSection.GENERAL
        RuntimeConfigField.SCREEN_SIZE,
        RuntimeConfigField.FRAME_RATE_LIMIT,
        RuntimeConfigField.HUD_MODE,
        RuntimeConfigField.FORCE_FULLSCREEN,
        -> RuntimeSettingsSection.DISPLAY
        RuntimeConfigField.GRAPHICS_DRIVER,
        RuntimeConfigField.GRAPHICS_DRIVER_CONFIG,
        RuntimeConfigField.DX_WRAPPER,
        RuntimeConfigField.DX_WRAPPER_CONFIG,
        -> RuntimeSettingsSection.GRAPHICS
        RuntimeConfigField.AUDIO_DRIVER,
        RuntimeConfigField.AUDIO_DRIVER_CONFIG,
        -> RuntimeSettingsSection.AUDIO
        RuntimeConfigField.CONTROLS_PROFILE,
        RuntimeConfigField.DINPUT_MAPPER_TYPE,
        RuntimeConfigField.PREFERRED_INPUT_API,
        -> RuntimeSettingsSection.INPUT
        RuntimeConfigField.WINDOWS_COMPONENTS,
        RuntimeConfigField.ENV_VARS,
        RuntimeConfigField.BOX64_PRESET,
        RuntimeConfigField.FEX_PRESET,
        -> RuntimeSettingsSection.ADVANCED
    }

@Composable
private fun SettingsRule(modifier: Modifier = Modifier) {
    // A full-width 1dp divider in the outline color at 65% alpha, used above and below the page
    // body.
    Spacer(
        modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(MaterialTheme.colorScheme.outline.copy(alpha = 0.65f)),
    )
}
