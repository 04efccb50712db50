/*
 * Shows the About settings pane, with version and runtime rows, a list of bundled open-source
 * notices and a setup-again action. Clicking a notice opens a dialog that reads the notice's asset
 * text off the main thread. The dialog lets directional and page keys scroll that text. Two state
 * values tie the list and the dialog together. Opening a notice clears any pending focus target,
 * and dismissing it records that row's FocusRequester so focus can return to the row once the
 * dialog is gone.
 */
package dev.obnofen.feature.settings

import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldDialogColors
import dev.obnofen.core.designsystem.HandheldDialogFrame
import dev.obnofen.core.designsystem.HandheldSpacing
import dev.obnofen.core.designsystem.RequestHandheldDialogFocus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The asset path also keys the focus requesters and test tags, so paths must stay unique, because
 * associate keeps only the last entry for a duplicate key.
 */
private val OPEN_SOURCE_DOCUMENTS = listOf(
    OpenSourceDocument(
        R.string.cupertino_license,
        R.string.cupertino_usage,
        "open_source/compose-cupertino/LICENSE",
    ),
    OpenSourceDocument(
        R.string.cupertino_notice,
        R.string.cupertino_usage,
        "open_source/compose-cupertino/NOTICE.md",
    ),
    OpenSourceDocument(
        R.string.box64_mit_license,
        R.string.box64_mit_usage,
        "open_source/box64/LICENSE",
    ),
    OpenSourceDocument(
        R.string.box64_third_party_notices,
        R.string.box64_third_party_usage,
        "open_source/box64/NOTICE",
    ),
    OpenSourceDocument(
        R.string.caltania_lgpl_license,
        R.string.caltania_lgpl_usage,
        "open_source/caltania/LICENSE",
    ),
    OpenSourceDocument(
        R.string.caltania_modification_notice,
        R.string.caltania_modification_usage,
        "open_source/caltania/NOTICE.md",
    ),
)

@Composable
fun AboutSettingsPane(
    buildLabel: String,
    saving: Boolean,
    onAction: (SettingsUiAction) -> Unit,
    entryModifier: Modifier = Modifier,
) {
    val documents = OPEN_SOURCE_DOCUMENTS
    // Null means no dialog is shown.
    var selectedDocument by remember { mutableStateOf<OpenSourceDocument?>(null) }
    // One FocusRequester per document, keyed by asset path and created once for the life of the
    // pane.
    val documentEntryFocus = remember {
        documents.associate { document -> document.assetPath to FocusRequester() }
    }
    // Set only when a dialog is dismissed and cleared only when a row is clicked, so it names the
    // row that focus should go back to.
    var pendingDocumentFocus by remember { mutableStateOf<FocusRequester?>(null) }
    SettingsSection(stringResource(R.string.product_title)) {
        SettingsValueRow(stringResource(R.string.metric_version), buildLabel)
        SettingsValueRow(
            stringResource(R.string.metric_runtime),
            stringResource(R.string.runtime_stack_summary),
        )
        SettingsBodyCopy(stringResource(R.string.product_privacy_description))
    }
    SettingsSection(stringResource(R.string.open_source_notices_title)) {
        SettingsBodyCopy(stringResource(R.string.open_source_notices_description))
        // Only the first row gets entryModifier, so a caller can reach the start of the list
        // through it.
        documents.forEachIndexed { index, document ->
            SettingsOptionRow(
                label = stringResource(document.labelRes),
                onClick = {
                    pendingDocumentFocus = null
                    selectedDocument = document
                },
                modifier = (if (index == 0) entryModifier else Modifier)
                    .focusRequester(documentEntryFocus.getValue(document.assetPath))
                    .testTag("notice-entry-${document.assetPath}"),
                trailingGlyph = "›",
            )
        }
        SettingsBodyCopy(stringResource(R.string.design_references_only))
        // Disabled while saving is true.
        SettingsOptionRow(
            label = stringResource(R.string.run_setup_again),
            onClick = { onAction(SettingsUiAction.ShowOnboarding) },
            enabled = !saving,
            trailingGlyph = "›",
        )
    }

    // Dismissing clears the selection before recording the focus target, so the focus request
    // below is enabled on the next composition.
    selectedDocument?.let { document ->
        OpenSourceDocumentDialog(
            document = document,
            onDismiss = {
                selectedDocument = null
                pendingDocumentFocus = documentEntryFocus.getValue(document.assetPath)
            },
        )
    }
    // The request is enabled only while no dialog is open, so it cannot pull focus away from an
    // open dialog.
    pendingDocumentFocus?.let { target ->
        RequestHandheldDialogFocus(target, enabled = selectedDocument == null)
    }
}

@Composable
private fun OpenSourceDocumentDialog(
    document: OpenSourceDocument,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on the asset path, so a different document gets fresh requesters.
    val closeFocus = remember(document.assetPath) { FocusRequester() }
    val bodyFocus = remember(document.assetPath) { FocusRequester() }
    val bodyScroll = rememberScrollState()
    val coroutineScope = rememberCoroutineScope()
    // One arrow press scrolls 48dp in pixels; at density 2.0 that is 96 px.
    val stepPx = with(LocalDensity.current) { 48.dp.toPx() }
    val focusColor = MaterialTheme.colorScheme.primary
    // Updated by onFocusChanged and drives the body's focus border.
    var bodyHasFocus by remember { mutableStateOf(false) }
    // Starts as null, so the loading string shows, and reloads when the path or context changes.
    // The file is read on Dispatchers.IO. Any failure is turned into a message string instead of
    // being thrown, so the body ends up with some text.
    val text by produceState<String?>(
        initialValue = null,
        key1 = document.assetPath,
        key2 = context,
    ) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                context.assets.open(document.assetPath)
                    .bufferedReader(Charsets.UTF_8)
                    .use { it.readText() }
            }.getOrElse { error ->
                "The bundled notice could not be opened: ${error.message ?: error::class.java.simpleName}"
            }
        }
    }
    HandheldDialogFrame(
        title = stringResource(document.labelRes),
        onDismissRequest = onDismiss,
        minWidth = 300.dp,
        maxWidth = 390.dp,
        actions = {
            SettingsOptionRow(
                label = stringResource(R.string.action_close),
                onClick = onDismiss,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(closeFocus)
                    .testTag("notice-close")
                    // Scroll keys on the close button move focus into the notice body.
                    .onPreviewKeyEvent { event ->
                        val isScrollNavigation = event.key == Key.DirectionUp ||
                            event.key == Key.DirectionDown ||
                            event.key == Key.PageUp ||
                            event.key == Key.PageDown
                        // Focus moves only on KeyDown, but the handler returns true for both the
                        // down and up events of these four keys. The close button therefore never
                        // handles them.
                        if (isScrollNavigation && event.type == KeyEventType.KeyDown) {
                            bodyFocus.requestFocus()
                        }
                        isScrollNavigation
                    },
            )
            RequestHandheldDialogFocus(closeFocus, key = document.assetPath)
        },
    ) {
        Text(
            text = stringResource(document.usageRes),
            color = HandheldDialogColors.secondaryText,
        )
        // heightIn comes before verticalScroll, so the scroll viewport is capped at 250dp, and
        // longer text scrolls inside that box.
        Text(
            text = text ?: stringResource(R.string.loading_bundled_notice),
            color = HandheldDialogColors.primaryText,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier
                .padding(top = HandheldSpacing.medium)
                .heightIn(max = 250.dp)
                .border(
                    width = 1.dp,
                    color = if (bodyHasFocus) focusColor else Color.Transparent,
                )
                .testTag("notice-body")
                .focusRequester(bodyFocus)
                .onFocusChanged { state -> bodyHasFocus = state.hasFocus }
                .onPreviewKeyEvent { event ->
                    val delta = when (event.key) {
                        // Page keys move by 85% of the viewport height in pixels; a 400 px
                        // viewport pages by 340 px. Any other key returns false and passes
                        // through.
                        Key.DirectionDown -> stepPx
                        Key.DirectionUp -> -stepPx
                        Key.PageDown -> bodyScroll.viewportSize * 0.85f
                        Key.PageUp -> -bodyScroll.viewportSize * 0.85f
                        else -> return@onPreviewKeyEvent false
                    }
                    // A positive delta scrolls down and a negative one scrolls up, so each
                    // direction checks its own limit.
                    val canScroll = if (delta > 0f) {
                        bodyScroll.canScrollForward
                    } else {
                        bodyScroll.canScrollBackward
                    }
                    // At the limit the event is not consumed, so default focus movement can take
                    // the key. For example, Up at the top of the text leaves the body.
                    if (!canScroll) return@onPreviewKeyEvent false
                    // Scrolling starts only on KeyDown, but while scrolling is possible the
                    // matching KeyUp is also consumed. scrollBy suspends, so it runs in the
                    // composition's coroutine scope.
                    if (event.type == KeyEventType.KeyDown) {
                        coroutineScope.launch { bodyScroll.scrollBy(delta) }
                    }
                    true
                }
                .focusable()
                .verticalScroll(bodyScroll),
        )
    }
}
