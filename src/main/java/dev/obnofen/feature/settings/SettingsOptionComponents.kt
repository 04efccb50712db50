/*
 * Compose building blocks for a handheld-style settings list, where focusable rows, static rows,
 * section headers and dividers stack into one column. SettingsInteractiveBand is the shared
 * focusable, clickable row: SettingsSpinnerRow and SettingsOptionRow fill it with content, and
 * ToggleSetting works through SettingsOptionRow. The band keeps its own focus flag and passes it
 * to that content, so labels can recolor while focused. Touch presses and handheld key presses
 * feed the outline, the background chrome and whether the bottom divider shows. When
 * LocalSettingsCategoryFocusRequester is provided, moving focus left from any enabled band goes to
 * that requester.
 */
package dev.obnofen.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldControlMetrics
import dev.obnofen.core.designsystem.HandheldSelectionMark
import dev.obnofen.core.designsystem.handheldSpinnerAnchorWidth
import dev.obnofen.core.designsystem.HandheldSpinnerItem
import dev.obnofen.core.designsystem.HandheldSpinnerMenu
import dev.obnofen.core.designsystem.HandheldSpinnerValue
import dev.obnofen.core.designsystem.HandheldToggleIndicator
import dev.obnofen.core.designsystem.handheldConfirmKey
import dev.obnofen.core.designsystem.handheldTechOutline
import dev.obnofen.core.designsystem.rememberHandheldKeyPress

/**
 * The default is null, and in that case bands leave their left focus target unchanged.
 */
val LocalSettingsCategoryFocusRequester = compositionLocalOf<FocusRequester?> { null }

@Composable
fun SettingsSpinnerRow(
  label: String,
  value: String,
  items: List<HandheldSpinnerItem>,
  onItemSelected: (HandheldSpinnerItem) -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
) {
  // The spinner owns its open state: a band click flips it, and both dismissal and selection clear
  // it.
  var expanded by remember { mutableStateOf(false) }
  // The outer Box takes no caller modifier, so the menu anchor aligns to the full row width while
  // the caller's modifier goes to the band.
  Box(modifier = Modifier.fillMaxWidth()) {
    SettingsInteractiveBand(
      onClick = { if (enabled) expanded = !expanded },
      modifier = modifier,
      enabled = enabled,
      showDivider = true,
    ) { focused ->
      Text(
        text = label,
        modifier = Modifier.weight(1f),
        color = if (!enabled) MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f) else if (focused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground,
        fontWeight = if (focused) FontWeight.Medium else FontWeight.Normal,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.bodyMedium,
      )
      // The label and the value both weigh 1f, so they split the row's free width evenly; the 12dp
      // start padding falls inside the value's half.
      HandheldSpinnerValue(
        text = value,
        expanded = expanded,
        modifier = Modifier.weight(1f).padding(start = 12.dp),
        enabled = enabled,
      )
    }
    // The menu is placed against an anchor box of handheldSpinnerAnchorWidth pinned to the row's
    // bottom-end corner, not against the whole row.
    Box(modifier = Modifier.align(Alignment.BottomEnd).width(handheldSpinnerAnchorWidth)) {
      // The menu closes before onItemSelected runs, so a caller that recomposes on selection sees
      // the menu already closed.
      HandheldSpinnerMenu(
        expanded = expanded,
        items = items,
        onDismiss = { expanded = false },
        onSelect = { item ->
          expanded = false
          onItemSelected(item)
        },
        enabled = enabled,
      )
    }
  }
}

@Composable
fun SettingsBodyCopy(text: String, modifier: Modifier = Modifier) {
  Box(modifier = modifier.fillMaxWidth()) {
    Text(
      text = text,
      modifier = Modifier.padding(horizontal = 16.dp, vertical = 11.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
    )
    // The divider is aligned inside the Box, so it overlays the text area's bottom edge instead of
    // adding height.
    SettingsDivider(Modifier.align(Alignment.BottomCenter))
  }
}

@Composable
fun SettingsInteractiveBand(
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  selected: Boolean? = null,
  enabled: Boolean = true,
  selectedStaysHighlighted: Boolean = false,
  showActiveRail: Boolean = false,
  showDivider: Boolean = false,
  content: @Composable RowScope.(focused: Boolean) -> Unit,
) {
  // This is updated only from onFocusChanged below; it drives the content lambda, the chrome, the
  // divider and rememberHandheldKeyPress.
  var focused by remember { mutableStateOf(false) }
  val interactionSource = remember { MutableInteractionSource() }
  val pressed by interactionSource.collectIsPressedAsState()
  // The helper returns a pair: a key-pressed flag that is treated like a touch press, and a
  // modifier that is chained in with then.
  val (keyPressed, keyFeedback) = rememberHandheldKeyPress(focused, enabled)
  val categoryFocusRequester = LocalSettingsCategoryFocusRequester.current
  // This is true only when the caller opts in and selected is exactly true; a null or false
  // selected gives false.
  val isCategorySelected = selectedStaysHighlighted && selected == true
  // Padding comes after the fixed height, so the outline and the chrome sit 4dp and 2dp inside the
  // touch-target box.
  Box(
    modifier = modifier
      .fillMaxWidth()
      .height(HandheldControlMetrics.minimumTouchTarget)
      .padding(horizontal = 4.dp, vertical = 2.dp)
      .handheldTechOutline(
        enabled = enabled && (focused || pressed || keyPressed),
        pressed = enabled && (pressed || keyPressed),
        shape = RoundedCornerShape(6.dp),
      )
      .then(keyFeedback)
      .focusProperties {
        // Disabled bands cannot take focus, so directional navigation skips them.
        canFocus = enabled
        if (categoryFocusRequester != null) {
          left = categoryFocusRequester
        }
      }
      .onFocusChanged { focused = it.isFocused }
      .clickable(
        interactionSource = interactionSource,
        indication = null,
        enabled = enabled,
        role = Role.Button,
        onClick = onClick,
      )
      .semantics(mergeDescendants = true) {
        role = Role.Button
        if (selected != null) this.selected = selected
      }
      .handheldConfirmKey(enabled, focused, onClick),
  ) {
    // The chrome is drawn before the Row, so highlights sit behind the text.
    SettingsBandChrome(
      focused = focused,
      categorySelected = isCategorySelected,
      pressed = pressed || keyPressed,
      showActiveRail = showActiveRail,
    )
    Row(
      modifier = Modifier.fillMaxWidth().align(Alignment.Center).padding(start = 14.dp, end = 12.dp),
      verticalAlignment = Alignment.CenterVertically,
      content = { content(focused) },
    )
    // The divider is hidden while the band is highlighted, so no line crosses the focus or
    // category background.
    if (showDivider && !focused && !isCategorySelected) SettingsDivider(Modifier.align(Alignment.BottomCenter))
  }
}

@Composable
fun SettingsValueRow(label: String, value: String, modifier: Modifier = Modifier) {
  // The row has a fixed height. After the 12dp gap, the label gets 46% of the free width and the
  // value gets 54%; the value may wrap to two lines within that height.
  Box(modifier = modifier.fillMaxWidth().height(HandheldControlMetrics.minimumTouchTarget)) {
    Row(
      modifier = Modifier.fillMaxWidth().align(Alignment.Center).padding(horizontal = 16.dp),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        text = label,
        modifier = Modifier.weight(0.46f),
        color = MaterialTheme.colorScheme.onBackground,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.bodyMedium,
      )
      Text(
        text = value,
        modifier = Modifier.weight(0.54f),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
        textAlign = TextAlign.End,
        style = MaterialTheme.typography.bodyMedium,
      )
    }
    SettingsDivider(Modifier.align(Alignment.BottomCenter))
  }
}

@Composable
fun SettingsSection(
  title: String,
  content: @Composable () -> Unit,
) {
  // The layout is a 38dp header, a divider, then the caller's rows in order.
  Column(modifier = Modifier.fillMaxWidth()) {
    Row(
      modifier = Modifier.fillMaxWidth().height(38.dp).padding(horizontal = 16.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        text = title,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelLarge,
      )
    }
    SettingsDivider()
    content()
  }
}

@Composable
fun ToggleSetting(label: String, value: Boolean, onChanged: (Boolean) -> Unit, modifier: Modifier = Modifier) {
  // Example: with value true, the row shows the value_enabled string and a toggle indicator, and a
  // click calls onChanged(false). The selection mark is turned off explicitly because selected is
  // non-null.
  SettingsOptionRow(
    label = label,
    value = stringResource(if (value) R.string.value_enabled else R.string.value_disabled),
    selected = value,
    showSelectionMark = false,
    onClick = { onChanged(!value) },
    toggleValue = value,
    modifier = modifier,
  )
}

@Composable
private fun BoxScope.SettingsBandChrome(focused: Boolean, categorySelected: Boolean, pressed: Boolean, showActiveRail: Boolean) {
  val accent = MaterialTheme.colorScheme.primary
  val shape = RoundedCornerShape(6.dp)
  // The branches take priority in order. A focused band gets accent at 0.18 alpha when pressed and
  // 0.10 otherwise; a band that is category-selected but not focused gets surfaceVariant at 0.40.
  // Pressed alone tints only when neither of the first two applies, and the 4dp rail appears only
  // in those first two branches.
  when {
    focused -> {
      Box(Modifier.fillMaxSize().background(if (pressed) accent.copy(alpha = 0.18f) else accent.copy(alpha = 0.10f), shape))
      if (showActiveRail) Box(Modifier.align(Alignment.CenterStart).fillMaxHeight().padding(start = 2.dp, top = 4.dp, bottom = 4.dp).width(4.dp).background(accent, RoundedCornerShape(2.dp)))
    }
    categorySelected -> {
      Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.40f), shape))
      if (showActiveRail) Box(Modifier.align(Alignment.CenterStart).fillMaxHeight().padding(start = 2.dp, top = 4.dp, bottom = 4.dp).width(4.dp).background(accent, RoundedCornerShape(2.dp)))
    }
    pressed -> Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.25f), shape))
  }
}

@Composable
fun SettingsDivider(modifier: Modifier = Modifier) {
  // The line is 1dp tall at 34% of the outline color.
  Box(modifier = modifier.fillMaxWidth().height(1.dp).background(MaterialTheme.colorScheme.outline.copy(alpha = 0.34f)))
}

@Composable
fun SettingsOptionRow(
  label: String,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  value: String? = null,
  selected: Boolean? = null,
  showSelectionMark: Boolean = selected != null,
  toggleValue: Boolean? = null,
  trailingGlyph: String? = null,
  enabled: Boolean = true,
) {
  // Trailing parts are appended in this order: value, mark, toggle, glyph. Each has a 12dp start
  // gap, and the weighted label takes the width left over.
  SettingsInteractiveBand(onClick = onClick, modifier = modifier, selected = selected, enabled = enabled, showDivider = true) { focused ->
    val textColor = if (!enabled) MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f) else if (focused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground
    Text(
      text = label,
      modifier = Modifier.weight(1f),
      color = textColor,
      fontWeight = if (focused) FontWeight.Medium else FontWeight.Normal,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
      style = MaterialTheme.typography.bodyMedium,
    )
    if (value != null) {
      Text(
        text = value,
        modifier = Modifier.padding(start = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = if (enabled) 1f else 0.38f),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        textAlign = TextAlign.End,
        style = MaterialTheme.typography.bodyMedium,
      )
    }
    if (showSelectionMark) {
      // The mark compares selected with true, so a null selected draws it unselected.
      HandheldSelectionMark(
        selected = selected == true,
        modifier = Modifier.padding(start = 12.dp),
        enabled = enabled,
      )
    }
    if (toggleValue != null) {
      HandheldToggleIndicator(
        toggleValue,
        Modifier.padding(start = 12.dp),
        enabled,
      )
    }
    if (trailingGlyph != null) {
      Text(
        text = trailingGlyph,
        modifier = Modifier.padding(start = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = if (enabled) 1f else 0.38f),
        style = MaterialTheme.typography.titleLarge,
      )
    }
  }
}

@Composable
fun SettingsStatusMessage(text: String, isError: Boolean, modifier: Modifier = Modifier) {
  // Error messages use the errorContainer pair of colors; all others use surface and onSurface.
  Text(
    text = text,
    modifier = modifier
      .fillMaxWidth()
      .background(if (isError) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.surface)
      .padding(horizontal = 16.dp, vertical = 10.dp),
    color = if (isError) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onSurface,
    style = MaterialTheme.typography.bodySmall,
  )
}
