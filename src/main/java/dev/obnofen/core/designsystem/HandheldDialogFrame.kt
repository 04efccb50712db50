/*
 * Draws a modal dialog for handheld and gamepad screens: a bordered panel with a title, a divider,
 * a body and an optional footer of actions. The width comes from screen width and orientation, and
 * the height cap from font scale and screen height. In landscape, when a text editor asks to adapt
 * and the soft keyboard is showing, the frame switches to a compact layout with the title and
 * actions in one row, and publishes that state through a composition local so the content can
 * adapt. The gamepad cancel key first hides the keyboard, then dismisses. A second composable
 * retries a focus request across frames.
 */
package dev.obnofen.core.designsystem

import android.content.res.Configuration
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.dialog
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Defaults to false outside the frame and is provided as true only while the compact keyboard
 * layout is active, so content can shrink its editors to match.
 */
internal val LocalHandheldCompactEditor = staticCompositionLocalOf { false }

@Composable
fun HandheldDialogFrame(
    title: String,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    dismissEnabled: Boolean = true,
    adaptTextEditorToIme: Boolean = false,
    minWidth: Dp = 300.dp,
    maxWidth: Dp = 380.dp,
    maxHeight: Dp = 300.dp,
    bodyPadding: PaddingValues = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
    actions: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Read in the caller's composition and captured by the key handler below to pick which face
    // button cancels.
    val eastButtonConfirms = LocalHandheldEastButtonConfirms.current
    val configuration = LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp.dp
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    // For example, a landscape screen 800dp wide gives 304dp, inside 300..380, and a portrait
    // screen 400dp wide gives 320dp. The result is clamped again into minWidth..maxWidth, so with
    // the defaults the portrait floor of 280dp becomes 300dp. That clamp throws if minWidth
    // exceeds maxWidth.
    val dialogWidth =
        if (isLandscape) (screenWidth * 0.38f).coerceIn(300.dp, 380.dp)
        else (screenWidth * 0.80f).coerceIn(280.dp, 340.dp)

    // The platform default width is turned off so the widthIn bounds below decide the size. Window
    // decor stops fitting system windows when the dialog adapts to the keyboard, so keyboard
    // insets reach the content and imePadding can act on them.
    Dialog(
        onDismissRequest = { if (dismissEnabled) onDismissRequest() },
        properties = DialogProperties(
            dismissOnBackPress = dismissEnabled,
            dismissOnClickOutside = dismissEnabled,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = !adaptTextEditorToIme,
        ),
    ) {
        val density = LocalDensity.current
        // The keyboard inset is read during composition, so the dialog recomposes when the
        // keyboard shows or hides, and the compact layout and key handling switch with it.
        val imeVisible = WindowInsets.ime.getBottom(density) > 0
        val compactEditor = adaptTextEditorToIme && imeVisible && isLandscape
        val keyboardController = LocalSoftwareKeyboardController.current
        // The compact layout uses a fixed 540dp and ignores minWidth and maxWidth, leaving more
        // room beside the keyboard.
        val effectiveMaxWidth = if (compactEditor) 540.dp else dialogWidth.coerceIn(minWidth, maxWidth)
        CompositionLocalProvider(LocalHandheldCompactEditor provides compactEditor) {
        // The imePadding modifier is applied only in adapt mode, which lifts the panel above the
        // keyboard.
        Box(
            modifier = if (adaptTextEditorToIme) Modifier.imePadding() else Modifier,
            contentAlignment = Alignment.TopStart,
        ) {
        // The font scale is clamped so fonts smaller than normal never shrink the cap. For
        // example, maxHeight 300dp at scale 1.3 gives 390dp, and a screen 360dp high allows only
        // 336dp, so the cap is 336dp. On very short screens the cap never drops below 120dp.
        val fontScale = density.fontScale.coerceIn(1f, 1.5f)
        val scaledMaxHeight = maxHeight * fontScale
        val screenHeight = configuration.screenHeightDp.dp
        val availableHeight = screenHeight - 24.dp
        Surface(
            modifier = modifier
                .handheldPanelEntrance()
                .widthIn(min = minWidth.coerceAtMost(effectiveMaxWidth), max = effectiveMaxWidth)
                .heightIn(max = scaledMaxHeight.coerceAtMost(availableHeight.coerceAtLeast(120.dp)))
                .testTag("obnofen-handheld-dialog-frame")
                .onPreviewKeyEvent { event ->
                    // The cancel button sits on the side that does not confirm.
                    val cancelKey = if (eastButtonConfirms) Key.ButtonA else Key.ButtonB
                    // Only KeyDown of the cancel key is consumed. The preview handler runs before
                    // focused children, so text fields never receive that key. While the keyboard
                    // is up the key only hides it, even when dismissal is disabled. Other keys and
                    // key-up events pass through.
                    when {
                        event.type == KeyEventType.KeyDown &&
                            event.key == cancelKey &&
                            imeVisible -> {
                            keyboardController?.hide()
                            true
                        }
                        dismissEnabled &&
                            event.type == KeyEventType.KeyDown &&
                            event.key == cancelKey &&
                            !imeVisible -> {
                            onDismissRequest()
                            true
                        }
                        else -> false
                    }
                }
                .semantics {
                    // These semantics mark the panel as a dialog pane titled with the title, so
                    // accessibility services announce it.
                    dialog()
                    paneTitle = title
                },
            shape = RoundedCornerShape(12.dp),
            color = HandheldDialogColors.panel,
            contentColor = HandheldDialogColors.primaryText,
            tonalElevation = HandheldElevation.dialog,
            shadowElevation = 0.dp,
            border = BorderStroke(1.dp, HandheldDialogColors.divider.copy(alpha = 0.6f)),
        ) {
            Column {
                // In the compact layout the header row stands in for both the title and the
                // footer, saving height above the keyboard.
                if (compactEditor) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .testTag("obnofen-handheld-dialog-ime-actions"),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Text(
                            text = title,
                            modifier = Modifier
                                .weight(1f)
                                .padding(end = 12.dp),
                            style = MaterialTheme.typography.titleMedium,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        if (actions != null) {
                            // The weighted title is measured after this column, so the actions
                            // take 60% of the row and the title gets what is left, cut off with an
                            // ellipsis.
                            Column(modifier = Modifier.fillMaxWidth(0.6f)) {
                                actions()
                            }
                        }
                    }
                } else {
                    // The normal title keeps a 46dp minimum height so the header stays the same
                    // size for short titles.
                    Text(
                        text = title,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 46.dp)
                            .testTag("obnofen-handheld-dialog-title")
                            .padding(horizontal = 20.dp, vertical = 10.dp),
                        color = HandheldDialogColors.primaryText,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium.copy(fontSize = 16.sp),
                    )
                }
                HandheldDialogDivider()
                // Compact mode uses tighter padding and makes the body scroll, because the
                // keyboard leaves little height. Otherwise the body does not scroll here, and long
                // content must scroll on its own.
                val effectivePadding = if (compactEditor) PaddingValues(horizontal = 16.dp, vertical = 2.dp) else bodyPadding
                val scrollModifier = if (compactEditor) Modifier.verticalScroll(rememberScrollState()) else Modifier
                // weight(1f) gives the body the height left after the title, dividers and footer,
                // so the footer stays inside the capped height.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(effectivePadding)
                        .then(scrollModifier),
                ) {
                    content()
                }
                // In compact mode the actions were already placed in the header row, so the footer
                // is skipped to avoid drawing them twice.
                if (actions != null && !compactEditor) {
                    HandheldDialogDivider()
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(HandheldDialogColors.footer)
                            .padding(horizontal = 20.dp, vertical = 10.dp)
                            .testTag("obnofen-handheld-dialog-footer"),
                    ) {
                        actions()
                    }
                }
            }
        }
        }
        }
    }
}

/**
 * Requests focus on [focusRequester] once per frame for up to 60 frames, switching the
 * input mode to keyboard before each attempt. Stops when the retry guard aborts or
 * once a request has been accepted and at least five frames have passed.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun RequestHandheldDialogFocus(
    focusRequester: FocusRequester,
    enabled: Boolean = true,
    key: Any? = Unit,
) {
    val inputModeManager = LocalInputModeManager.current
    val retryGuard = rememberHandheldFocusRetryGuard()
    // The effect restarts, and the 60-frame budget resets, whenever the requester, enabled or key
    // changes.
    LaunchedEffect(focusRequester, enabled, key) {
        if (!enabled) return@LaunchedEffect
        var requestSucceeded = false
        repeat(60) { attempt ->
            withFrameNanos { }
            if (retryGuard.shouldAbort(inputModeManager.inputMode)) return@LaunchedEffect
            inputModeManager.requestInputMode(InputMode.Keyboard)
            // A thrown exception, such as from a requester not yet attached to a node, counts as a
            // failed attempt instead of cancelling the effect.
            val focused = runCatching { focusRequester.requestFocus(); true }.getOrDefault(false)
            requestSucceeded = focused || requestSucceeded
            // Success is sticky, and requests continue until attempt 5. For example, if attempt 0
            // succeeds, focus is requested six times in all.
            if (requestSucceeded && attempt >= 5) return@LaunchedEffect
        }
    }
}

@Composable
fun HandheldDialogDivider(modifier: Modifier = Modifier) {
    // Draws a full-width 1dp line in the divider color, used between the title, the body and the
    // footer.
    Spacer(
        modifier = modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(HandheldDialogColors.divider)
            .testTag("obnofen-handheld-dialog-divider"),
    )
}
