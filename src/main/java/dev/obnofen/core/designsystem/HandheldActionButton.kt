/*
 * Draws the footer controls of the handheld screens: pressable action buttons, legend entries that
 * are only shown, and the bars that lay them out in a row. HandheldActionButton runs onClick from
 * two paths, a touch click and the confirm key while focused. It tracks focus itself, so the
 * outline, the key-press feedback and the confirm key all follow one flag. HandheldActionBar turns
 * each HandheldActionCommand into a button and gives one FocusRequester to the first enabled
 * command that asks for initial focus. Buttons and legends share ActionHintContent for the glyph
 * badge and label, and actionColor picks their tint.
 */
package dev.obnofen.core.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Footer action: a round button glyph and its label. Touch, or the confirm key while focused,
 * runs [onClick]; with [controllerFocusable] false the D-pad skips it (its button shortcut acts).
 */
@Composable
fun HandheldActionButton(
    hint: HandheldActionHint,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    controllerFocusable: Boolean = true,
    selected: Boolean? = null,
    tone: HandheldActionTone = HandheldActionTone.NORMAL,
    density: HandheldActionDensity = HandheldActionDensity.NORMAL,
) {
    // Set only by onFocusChanged below from hasFocus; the key-press state, the outline and the
    // confirm key all read it.
    var focused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    // True while a touch press from the clickable below is in progress, because both use this
    // interactionSource.
    val touchPressed by interactionSource.collectIsPressedAsState()
    // Takes the focus and enabled flags; keyPressed feeds the pressed outline, and keyFeedback is
    // chained into the row's modifiers.
    val (keyPressed, keyFeedback) = rememberHandheldKeyPress(focused, enabled)
    val shape = RoundedCornerShape(6.dp)
    // COMPACT density takes the smaller hit height and every other density takes actionHitHeight.
    // It is only a minimum, so taller content still grows the row.
    val hitHeight = if (density == HandheldActionDensity.COMPACT) {
        HandheldControlMetrics.compactActionHitHeight
    } else {
        HandheldControlMetrics.actionHitHeight
    }
    // Touch and the confirm key call the same onClick. The clickable draws no indication, so
    // pressed feedback comes only from the outline, and the outline also needs enabled. With
    // canFocus false the row never gains focus, so focused stays false for the outline and the
    // confirm key.
    Row(
        modifier = modifier
            .defaultMinSize(minHeight = hitHeight)
            .handheldTechOutline(enabled = enabled && focused, pressed = enabled && (touchPressed || keyPressed), shape = shape)
            .then(keyFeedback)
            .focusProperties { canFocus = controllerFocusable }
            .onFocusChanged { focused = it.hasFocus }
            .handheldConfirmKey(enabled = enabled, focused = focused, onClick = onClick)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics(mergeDescendants = true) { contentDescription = hint.accessibilityLabel }
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The tint follows enabled, selected and tone; the glyph text inside uses the surface
        // color instead.
        ActionHintContent(hint, density, actionColor(enabled, selected, tone))
    }
}

/** The glyph and label of an action that is only shown, not pressed (a legend entry). */
@Composable
fun HandheldActionLabel(
    action: HandheldActionHint,
    density: HandheldActionDensity = HandheldActionDensity.NORMAL,
) {
    // There is no click, focus or key handling: the entry is only drawn in onSurfaceVariant and
    // read out by its accessibility label.
    Row(
        modifier = Modifier.semantics(mergeDescendants = true) { contentDescription = action.accessibilityLabel },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        ActionHintContent(action, density, MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * A row of footer actions, right-aligned. Each command's test tag is applied, and the first one
 * that asks for initial focus receives it.
 */
@Composable
fun HandheldActionBar(
    actions: List<HandheldActionCommand>,
    modifier: Modifier = Modifier,
) {
    // Remembered, so the same requester survives recomposition and stays on whichever button sits
    // at initialIndex.
    val initialFocus = remember { FocusRequester() }
    // This is -1 when no command is both enabled and asking for initial focus. For [A initial but
    // disabled, B initial, C initial] it is 1, so only B gets the requester.
    val initialIndex = actions.indexOfFirst { it.initialFocus && it.enabled }
    Row(
        modifier = modifier
            .height(HandheldShellMetrics.bottomBarHeight)
            .padding(horizontal = HandheldShellMetrics.horizontalInset),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
    ) {
        actions.forEachIndexed { index, command ->
            HandheldActionButton(
                hint = command.hint,
                onClick = command.onClick,
                modifier = Modifier
                    .then(command.testTag?.let { Modifier.testTag(it) } ?: Modifier)
                    .then(if (index == initialIndex) Modifier.focusRequester(initialFocus) else Modifier),
                enabled = command.enabled,
                controllerFocusable = command.controllerFocusable,
                selected = command.selected,
                tone = command.tone,
                density = command.density,
            )
        }
    }
    // The flag is false when initialIndex is -1, that is, when no button carries the requester.
    RequestHandheldDialogFocus(initialFocus, initialIndex >= 0)
}

/** A row of button legends, e.g. "D-PAD browse · A choose". */
@Composable
fun HandheldLegendBar(
    hints: List<HandheldActionHint>,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.height(HandheldShellMetrics.bottomBarHeight),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        hints.forEach { HandheldActionLabel(it, HandheldActionDensity.COMPACT) }
    }
}

@Composable
private fun actionColor(enabled: Boolean, selected: Boolean?, tone: HandheldActionTone): Color {
    val colors = MaterialTheme.colorScheme
    // DANGER tone wins over selection, so a selected DANGER action is still error-colored. A null
    // selected and a false one both give onSurface.
    val color = when {
        tone == HandheldActionTone.DANGER -> colors.error
        selected == true -> colors.primary
        else -> colors.onSurface
    }
    // A disabled action keeps its hue at 45% alpha, so a disabled DANGER action still reads as
    // error-colored.
    return if (enabled) color else color.copy(alpha = 0.45f)
}

@Composable
private fun ActionHintContent(hint: HandheldActionHint, density: HandheldActionDensity, color: Color) {
    val compact = density == HandheldActionDensity.COMPACT
    val glyphSize = if (compact) HandheldControlMetrics.compactActionGlyph else HandheldControlMetrics.actionGlyph
    // Short glyphs sit in a circle; long ones ("Start", "D-PAD") in a pill of the same height.
    Box(
        modifier = Modifier
            .defaultMinSize(minWidth = glyphSize)
            .height(glyphSize)
            .background(color, if (hint.glyph.length <= 2) CircleShape else RoundedCornerShape(glyphSize / 2))
            .padding(horizontal = if (hint.glyph.length <= 2) 0.dp else 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph text is drawn in the surface color at full alpha over a badge filled with the
        // action color, so disabled dimming shows on the badge and not on the glyph.
        Text(
            text = hint.glyph,
            color = MaterialTheme.colorScheme.surface,
            fontWeight = FontWeight.Bold,
            fontSize = if (compact) HandheldControlMetrics.compactActionGlyphText else HandheldControlMetrics.actionGlyphText,
            maxLines = 1,
        )
    }
    // The label is tinted like the badge and held to one line, with an ellipsis when the row is
    // too narrow.
    Text(
        text = hint.label,
        color = color,
        fontSize = if (compact) HandheldControlMetrics.compactActionLabelText else HandheldControlMetrics.actionLabelText,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
