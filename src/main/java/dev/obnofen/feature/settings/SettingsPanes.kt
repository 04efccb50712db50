/*
 * Builds the two panes of the settings screen: a lazy list of category rows and a scrolling column
 * that shows the pane for the selected category. A row click sends CategorySelected through
 * onAction and may then push focus into the content pane. The caller passes the same
 * contentFocusRequester to both panes, and the content pane attaches it to the entry point of
 * whichever category pane it shows. The content pane also provides categoryFocusRequester to its
 * descendants, and its scroll position returns to the top whenever the selected category changes.
 */
package dev.obnofen.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.RegisterHandheldRecoveryFocus
import dev.obnofen.core.designsystem.RequestHandheldDialogFocus

/**
 * Keeps one FocusRequester per category and tracks whether a vertical D-pad key is held. Row
 * clicks use that flag, the input mode and the category's hasInteractiveContent to decide whether
 * focus follows the selection into the content pane.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun SettingsCategoryPane(
    selected: SettingsCategory,
    onAction: (SettingsUiAction) -> Unit,
    selectedCategoryFocusRequester: FocusRequester,
    contentFocusRequester: FocusRequester,
    modifier: Modifier = Modifier,
) {
    val categories = SettingsCategory.entries
    val inputModeManager = LocalInputModeManager.current
    val focusManager = LocalFocusManager.current
    // Remembered without keys, so each row keeps the same requester across recompositions;
    // SettingsCategory.entries is fixed, so the map never needs rebuilding.
    val focusRequestersByCategory = remember {
        categories.associateWith { FocusRequester() }
    }
    // The initial index is read only when the list state is first created, so the first selected
    // row starts in view. Later selection changes do not scroll the list from here.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = selected.ordinal)
    var directionalCategoryChange by remember { mutableStateOf(false) }
    // Also remembered without keys, so this stays the requester of the category selected at first
    // composition, while the recovery target below follows the current selection on every
    // recomposition.
    val initialFocus = remember {
        focusRequestersByCategory.getValue(selected)
    }
    RegisterHandheldRecoveryFocus(focusRequestersByCategory.getValue(selected))
    RequestHandheldDialogFocus(initialFocus)

    Box(
        modifier = modifier
            .testTag("obnofen-settings-category-pane")
            // Remembers whether a vertical D-pad key is currently held down.
            .onPreviewKeyEvent { event ->
                if (event.key == Key.DirectionDown || event.key == Key.DirectionUp) {
                    // Holding Down sets the flag to true on KeyDown, and releasing it sets the
                    // flag to false on KeyUp. Keys other than Up and Down leave the flag
                    // unchanged.
                    directionalCategoryChange = event.type == KeyEventType.KeyDown
                }
                // Returning false leaves the event unconsumed, so D-pad navigation between rows
                // still happens.
                false
            },
        contentAlignment = Alignment.TopStart,
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .testTag("obnofen-settings-category-list"),
            state = listState,
            contentPadding = PaddingValues(vertical = 2.dp),
        ) {
            // Keying by ordinal gives each category a stable item identity.
            items(categories, key = SettingsCategory::ordinal) { category ->
                val isSelected = category == selected
                val rowFocusRequester = focusRequestersByCategory.getValue(category)
                SettingsCategoryRow(
                    label = stringResource(category.labelRes),
                    selected = isSelected,
                    onClick = {
                        onAction(SettingsUiAction.CategorySelected(category))
                        if (
                            !directionalCategoryChange &&
                            inputModeManager.inputMode != InputMode.Keyboard &&
                            category.hasInteractiveContent
                        ) {
                            // Focus follows the click only when no vertical D-pad key is down, the
                            // input mode is not Keyboard and the category has something to focus.
                            // Clicking PRIVACY therefore leaves focus on its row.
                            contentFocusRequester.requestSettingsFocus(focusManager)
                        }
                    },
                    modifier = Modifier
                        .focusRequester(rowFocusRequester)
                        .then(
                            if (isSelected) {
                                // Only the selected row also carries the caller's requester. A
                                // node can hold several requesters, so rowFocusRequester stays
                                // attached as well.
                                Modifier.focusRequester(selectedCategoryFocusRequester)
                            } else {
                                Modifier
                            },
                        )
                        .focusProperties {
                            // Pressing right from any row moves focus to the content entry point,
                            // or keeps it on the row when the shown pane has nothing to focus.
                            right = if (selected.hasInteractiveContent) contentFocusRequester else FocusRequester.Cancel
                        }
                        .testTag("obnofen-settings-category-${category.name.lowercase()}"),
                )
            }
        }
        // Drawn over the right edge of the list, and reads the same listState as the LazyColumn.
        SettingsCategoryScrollIndicator(
            state = listState,
            modifier = Modifier.align(Alignment.CenterEnd),
        )
    }
}

/**
 * Wraps a single-line label in SettingsInteractiveBand; the label turns primary-coloured and
 * medium-weight when the row is selected or focused, and is cut with an ellipsis when too long.
 */
@Composable
private fun SettingsCategoryRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    SettingsInteractiveBand(
        onClick = onClick,
        modifier = modifier,
        selected = selected,
        selectedStaysHighlighted = true,
        showActiveRail = true,
    ) { focused ->
        Text(
            text = label,
            color = if (selected || focused) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onBackground
            },
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (selected || focused) FontWeight.Medium else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
internal fun SettingsContentPane(
    state: SettingsUiState,
    onAction: (SettingsUiAction) -> Unit,
    buildLabel: String,
    categoryFocusRequester: FocusRequester,
    contentFocusRequester: FocusRequester,
    modifier: Modifier = Modifier,
) {
    val scrollState = rememberScrollState()
    // Keyed on the category, so each change, for example from APPEARANCE to STORAGE, restarts the
    // effect and scrolls the column back to 0.
    LaunchedEffect(state.selectedCategory) {
        scrollState.scrollTo(0)
    }
    // Lets nested panes reach the category list's focus requester without taking it as a
    // parameter.
    val localCategoryFocusRequesterProvider = LocalSettingsCategoryFocusRequester.provides(categoryFocusRequester)
    CompositionLocalProvider(localCategoryFocusRequesterProvider) {
        Column(
            modifier = modifier
                .testTag("obnofen-settings-content-pane")
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A non-null error is shown above whichever category pane follows.
            state.error?.let {
                SettingsStatusMessage(
                    text = it,
                    isError = true,
                )
            }
            // The same modifier is handed to each pane that has interactive content. PRIVACY gets
            // none, so contentFocusRequester is left unattached while it is shown.
            val entryFocusModifier = Modifier.focusRequester(contentFocusRequester)
            when (state.selectedCategory) {
                SettingsCategory.APPEARANCE -> AppearanceSettingsPane(
                    state = state,
                    onAction = onAction,
                    entryModifier = entryFocusModifier,
                )
                SettingsCategory.GAME_DEFAULTS -> GameDefaultSettingsPane(
                    state = state,
                    onAction = onAction,
                    entryModifier = entryFocusModifier,
                )
                SettingsCategory.CONTROLLERS -> ControllerSettingsPane(
                    state = state,
                    onAction = onAction,
                    entryModifier = entryFocusModifier,
                )
                SettingsCategory.RUNTIME -> RuntimeSettingsPane(
                    onAction = onAction,
                    entryModifier = entryFocusModifier,
                )
                SettingsCategory.STORAGE -> StorageSettingsPane(
                    state = state,
                    onAction = onAction,
                    entryModifier = entryFocusModifier,
                )
                SettingsCategory.PRIVACY -> PrivacySettingsPane()
                SettingsCategory.ACCESSIBILITY -> AccessibilitySettingsPane(
                    state = state,
                    onAction = onAction,
                    entryModifier = entryFocusModifier,
                )
                SettingsCategory.ABOUT -> AboutSettingsPane(
                    buildLabel = buildLabel,
                    saving = state.saving,
                    onAction = onAction,
                    entryModifier = entryFocusModifier,
                )
            }
        }
    }
}

/**
 * The when has no else branch, so a new SettingsCategory constant will not compile until it is
 * classified here.
 */
private val SettingsCategory.hasInteractiveContent: Boolean
    get() = when (this) {
        SettingsCategory.APPEARANCE,
        SettingsCategory.GAME_DEFAULTS,
        SettingsCategory.CONTROLLERS,
        SettingsCategory.RUNTIME,
        SettingsCategory.STORAGE,
        SettingsCategory.ACCESSIBILITY,
        SettingsCategory.ABOUT,
        -> true
        // This matches PrivacySettingsPane taking no entryModifier. Rows then set right to
        // FocusRequester.Cancel and skip the focus request on click.
        SettingsCategory.PRIVACY -> false
    }

/**
 * Moves focus into the content pane; when its requester is not attached yet, focus moves right
 * from the category list instead.
 */
internal fun FocusRequester.requestSettingsFocus(focusManager: FocusManager) {
    // Only a thrown exception counts as failure. A requestFocus that returns normally is treated
    // as success, and the Boolean result of moveFocus is ignored.
    if (runCatching { requestFocus() }.isFailure) focusManager.moveFocus(FocusDirection.Right)
}
