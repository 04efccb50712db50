/*
 * Shows a dialog for picking the container in which a game will be installed. In pre-download mode
 * it also offers a card for choosing later. The user can optionally re-link the game to a catalog
 * entry, and the choice is reported through onConfirm. All option cards write one shared
 * selectedId. Confirm reads selectedId together with the chosen catalog entry. When a focus
 * coordinator is passed, the cards, the search chip and both buttons each register a FocusId and
 * handle D-pad keys themselves. Focus moves between them using the order in allOptionIds.
 */
package dev.obnofen.feature.backup

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldDialogFrame
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.designsystem.HandheldGameSearchSelectorDialog
import dev.obnofen.core.designsystem.SwitchColorTokens
import dev.obnofen.core.designsystem.handheldFocusTarget
import dev.obnofen.core.domain.catalog.CatalogGameEntry
import dev.obnofen.input.controller.FocusId

/**
 * Fixed focus IDs that the key handlers below pass to the coordinator; confirm and cancel are
 * internal, so other code in the module can target them, while the search chip's ID stays private
 * to this file.
 */
internal val CONTAINER_PICKER_CONFIRM_FOCUS = FocusId("backup-container-picker-confirm")
internal val CONTAINER_PICKER_CANCEL_FOCUS = FocusId("backup-container-picker-cancel")
private val CONTAINER_PICKER_SEARCH_FOCUS = FocusId("backup-container-picker-search")

/**
 * The ID is built from the container ID by string templating, so null gives a distinct "-null"
 * suffix for the later card and -1 gives "-1"; two options with the same containerId would share
 * one focus ID.
 */
internal fun containerOptionFocus(containerId: Int?) = FocusId("backup-container-option-$containerId")

/**
 * Renders the picker and reports the result as (containerId, title, gameId). A null containerId
 * means the later card was chosen, and null title and gameId mean no catalog re-link. While busy
 * is true, dismissal, confirmation and selection changes are all ignored.
 */
@Composable
internal fun CommunityContainerPickerDialog(
    gameTitle: String,
    containers: List<CommunityContainerOptionUi>,
    /** true：下载前选择，可暂不选容器，确认按钮为「确定并开始」。
     *  false：直接安装，确认按钮为「立即安装」。 */
    isPreDownload: Boolean,
    busy: Boolean,
    onDismissRequest: () -> Unit,
    onConfirm: (containerId: Int?, selectedGameTitle: String?, selectedGameId: String?) -> Unit,
    onSearchCatalog: (suspend (String) -> List<CatalogGameEntry>)? = null,
    focus: HandheldFocusCoordinator? = null,
) {
    // The title resets when gameTitle changes. The chosen catalog entry below has the same key, so
    // it resets with it.
    var displayedGameTitle by remember(gameTitle) { mutableStateOf(gameTitle) }
    var selectedCatalogEntry by remember(gameTitle) { mutableStateOf<CatalogGameEntry?>(null) }
    // Not keyed, so an open search dialog stays open if gameTitle changes.
    var showGameSearchDialog by remember { mutableStateOf(false) }

    // 默认预选第一个容器，没有容器时为 -1。
    var selectedId by remember(containers, isPreDownload) {
        // A null value means the later card, so the state must be nullable even though the default
        // is never null; this is also the value onConfirm receives, so with no containers a
        // confirm without any choice reports -1.
        mutableStateOf<Int?>(containers.firstOrNull()?.containerId ?: -1)
    }

    // 所有可聚焦位置的顺序列表，用于方向键导航。
    val allOptionIds = remember(containers, isPreDownload) {
        // Cards come first in list order, with the later card's null last, so a card's index in
        // containers equals its index here; for ids [3, 7] in pre-download mode this is [3, 7,
        // null], and onMoveUp/onMoveDown index into it on that basis.
        containers.map { it.containerId } + if (isPreDownload) listOf<Int?>(null) else emptyList()
    }

    // Keyed on Unit, so it runs once on first composition and focuses whichever card is
    // preselected then (for example "backup-container-option-3"); later changes to selectedId do
    // not re-run it.
    LaunchedEffect(Unit) {
        focus?.requestFocus(containerOptionFocus(selectedId))
    }

    // Both the dismiss callback guard and dismissEnabled block closing while busy, so the frame
    // cannot drop the dialog mid-operation.
    HandheldDialogFrame(
        title = "选择运行容器与环境",
        onDismissRequest = { if (!busy) onDismissRequest() },
        modifier = Modifier
            .testTag("backup-container-picker-dialog")
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Back, B and Escape on the dialog dismiss it only when not busy; while busy the
                // handler returns false, so the key is not consumed here.
                when {
                    (event.key == Key.Back || event.key == Key.ButtonB || event.key == Key.Escape) -> {
                        if (!busy) {
                            onDismissRequest()
                            true
                        } else {
                            false
                        }
                    }

                    else -> false
                }
            },
        dismissEnabled = !busy,
        actions = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // onClick is wired straight to onDismissRequest; it relies on enabled = !busy
                // rather than its own busy check.
                HandheldButton(
                    text = "取消",
                    onClick = onDismissRequest,
                    enabled = !busy,
                    primary = false,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("backup-container-picker-cancel")
                        .then(
                            if (focus != null) {
                                // Up from cancel goes to the last entry of allOptionIds, which is
                                // the later card in pre-download mode; with no options the key is
                                // left unconsumed.
                                Modifier
                                    .handheldFocusTarget(focusId = CONTAINER_PICKER_CANCEL_FOCUS, coordinator = focus)
                                    .onPreviewKeyEvent { event ->
                                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                        when {
                                            (event.key == Key.DirectionUp && allOptionIds.isNotEmpty()) -> {
                                                focus.requestFocus(containerOptionFocus(allOptionIds.last()))
                                                true
                                            }

                                            else -> false
                                        }
                                    }
                            } else {
                                Modifier
                            }
                        )
                )
                // busy is checked first, so "processing" replaces either mode's label while an
                // operation runs. The title sent is the catalog entry's title when one was picked.
                // Otherwise it is displayedGameTitle, but only if that differs from gameTitle, and
                // null if not. For example, with gameTitle "A" and a picked entry titled "B" with
                // id "x", the call is onConfirm(selectedId, "B", "x").
                HandheldButton(
                    text = when {
                        busy -> "处理中…"
                        isPreDownload -> "确定并开始"
                        else -> "立即安装"
                    },
                    onClick = {
                        val entry = selectedCatalogEntry
                        val finalTitle = entry?.title
                            ?: if (displayedGameTitle != gameTitle) displayedGameTitle else null
                        onConfirm(selectedId, finalTitle, entry?.gameId)
                    },
                    enabled = !busy,
                    primary = true,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("backup-container-picker-confirm")
                        .then(
                            if (focus != null) {
                                // On confirm, Back or B moves focus to the first option instead of
                                // dismissing; Escape is not matched here, and with no options the
                                // key is not consumed.
                                Modifier
                                    .handheldFocusTarget(focusId = CONTAINER_PICKER_CONFIRM_FOCUS, coordinator = focus)
                                    .onPreviewKeyEvent { event ->
                                        if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                        when {
                                            ((event.key == Key.Back || event.key == Key.ButtonB) && allOptionIds.isNotEmpty()) -> {
                                                focus.requestFocus(containerOptionFocus(allOptionIds.first()))
                                                true
                                            }

                                            else -> false
                                        }
                                    }
                            } else {
                                Modifier
                            }
                        )
                )
            }
        },
    ) {
        // Scrolls vertically so long container lists stay reachable inside the dialog.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // 显示游戏标题
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title the remaining width, so a long title is ellipsized on
                // one line instead of pushing the search chip out of the row.
                Text(
                    text = "目标游戏：$displayedGameTitle",
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                    color = Color.White,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                // The chip exists only when a search callback is given; without it, Up on the
                // first card has no target and focus stays put.
                if (onSearchCatalog != null) {
                    // Touch taps go through clickable, while D-pad presses go through the key
                    // handler; both open the search dialog only when not busy.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color(0xFF2C3246))
                            .then(
                                if (focus != null) {
                                    Modifier
                                        .handheldFocusTarget(focusId = CONTAINER_PICKER_SEARCH_FOCUS, coordinator = focus)
                                        .onPreviewKeyEvent { event ->
                                            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                            // Down jumps to the first option. The select keys are
                                            // consumed even while busy, so a press then does
                                            // nothing and is not passed on.
                                            when {
                                                (event.key == Key.DirectionDown && allOptionIds.isNotEmpty()) -> {
                                                    focus.requestFocus(containerOptionFocus(allOptionIds.first()))
                                                    true
                                                }

                                                (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.ButtonA) -> {
                                                    if (!busy) showGameSearchDialog = true
                                                    true
                                                }

                                                else -> false
                                            }
                                        }
                                } else {
                                    Modifier
                                }
                            )
                            .clickable { if (!busy) showGameSearchDialog = true }
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            text = "🔍 手动关联",
                            style = MaterialTheme.typography.labelSmall.copy(
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold
                            ),
                            color = SwitchColorTokens.neonBlue
                        )
                    }
                }
            }

            Text(
                text = if (isPreDownload) {
                    "请选择安装运行该游戏的电脑环境。您也可以选择暂不决定，等下载完成后再挑选容器安装。"
                } else {
                    "游戏资源已就绪，请选择用于运行本游戏的 Wine 电脑容器以完成解压安装与配置。"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(4.dp))
            // Each card's index here matches its position in allOptionIds, which the up/down
            // callbacks depend on.
            containers.forEachIndexed { index, option ->
                val isSelected = selectedId == option.containerId
                // The card whose containerId is -1 gets a title naming the picked catalog game;
                // every other card keeps its own name.
                val displayTitle = if (option.containerId == -1 && selectedCatalogEntry != null) {
                    "🌟 推荐：为《${selectedCatalogEntry?.title}》创建专属电脑"
                } else {
                    option.name
                }
                // onFocused sets selectedId just like onClick, so moving focus with the D-pad also
                // changes the selection, and confirm reports whichever card last had focus.
                ContainerOptionCard(
                    title = displayTitle,
                    description = option.description,
                    isRecommended = option.isRecommended,
                    isSelected = isSelected,
                    onClick = { if (!busy) selectedId = option.containerId },
                    testTag = "backup-container-opt-${option.containerId}",
                    focusId = containerOptionFocus(option.containerId),
                    focus = focus,
                    onFocused = { if (!busy) selectedId = option.containerId },
                    onMoveUp = {
                        if (index > 0) {
                            // For the first card (index 0) Up goes to the search chip, when both
                            // the chip and a coordinator exist.
                            focus?.requestFocus(containerOptionFocus(allOptionIds[index - 1]))
                        } else {
                            // 第一项上方 → 焦点移到搜索按钮
                            if (onSearchCatalog != null && focus != null) {
                                focus.requestFocus(CONTAINER_PICKER_SEARCH_FOCUS)
                            }
                        }
                    },
                    onMoveDown = {
                        if (index < allOptionIds.size - 1) {
                            // index + 1 lands on the next card, or on the later card in
                            // pre-download mode; only after the final entry does Down go to the
                            // confirm button. For [3, 7, null], Down on card 7 (index 1) reaches
                            // the later card.
                            focus?.requestFocus(containerOptionFocus(allOptionIds[index + 1]))
                        } else {
                            focus?.requestFocus(CONTAINER_PICKER_CONFIRM_FOCUS)
                        }
                    }
                )
            }
            // Selecting this card sets selectedId to null, which onConfirm receives as the
            // containerId.
            if (isPreDownload) {
                val isLaterSelected = selectedId == null
                // containers.size is the later card's index in allOptionIds. When there are no
                // containers it is 0, so Up goes to the search chip instead of indexing -1.
                val laterIndex = containers.size
                // Being the last entry, Down on this card always moves to the confirm button.
                ContainerOptionCard(
                    title = "📥 暂不选择容器，仅高速下载",
                    description = "下载完成后保留在任务列表，稍后随时点击「安装」选择容器",
                    isRecommended = false,
                    isSelected = isLaterSelected,
                    onClick = { if (!busy) selectedId = null },
                    testTag = "backup-container-opt-later",
                    focusId = containerOptionFocus(null),
                    focus = focus,
                    onFocused = { if (!busy) selectedId = null },
                    onMoveUp = {
                        if (laterIndex > 0) {
                            focus?.requestFocus(containerOptionFocus(allOptionIds[laterIndex - 1]))
                        } else {
                            // 第一项上方 → 焦点移到搜索按钮
                            if (onSearchCatalog != null && focus != null) {
                                focus.requestFocus(CONTAINER_PICKER_SEARCH_FOCUS)
                            }
                        }
                    },
                    onMoveDown = {
                        focus?.requestFocus(CONTAINER_PICKER_CONFIRM_FOCUS)
                    }
                )
            }
        }

        // The search dialog is given an empty local list, so its results come only from
        // onSearchRequested. Picking an entry sets the entry and the displayed title together and
        // closes the dialog, while cancel leaves any earlier pick in place.
        if (showGameSearchDialog && onSearchCatalog != null) {
            HandheldGameSearchSelectorDialog(
                catalogGames = emptyList(), // 无本地索引
                onSearchRequested = onSearchCatalog,
                onGameSelected = { entry ->
                    selectedCatalogEntry = entry
                    displayedGameTitle = entry.title
                    showGameSearchDialog = false
                },
                onCancel = { showGameSearchDialog = false }
            )
        }
    }
}

/**
 * Draws one selectable option row. Focus registration and key handling are attached only when both
 * focusId and focus are given; otherwise the row responds to pointer clicks alone.
 */
@Composable
private fun ContainerOptionCard(
    title: String,
    description: String,
    isRecommended: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    testTag: String,
    focusId: FocusId? = null,
    focus: HandheldFocusCoordinator? = null,
    onFocused: (() -> Unit)? = null,
    onMoveUp: (() -> Unit)? = null,
    onMoveDown: (() -> Unit)? = null,
) {
    // Border and background colors are switched only by isSelected; focus itself is not reflected
    // here.
    val borderColor = if (isSelected) SwitchColorTokens.neonBlue else Color(0xFF2C3042)
    val bgColor = if (isSelected) Color(0xFF192538) else Color(0xFF161822)
    // The focus target and key handler sit before clip, background and border. clickable follows
    // clip, so the click indication is drawn within the rounded shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag)
            .then(
                if (focusId != null && focus != null) {
                    Modifier
                        .handheldFocusTarget(
                            focusId = focusId,
                            coordinator = focus,
                            onFocused = { onFocused?.invoke() },
                        )
                        .onPreviewKeyEvent { event ->
                            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            // Up and Down are consumed even when their callback is null, so
                            // vertical movement is fully owned by the dialog's callbacks. Center,
                            // Enter, A and Spacebar act as a click.
                            when {
                                (event.key == Key.DirectionUp) -> {
                                    onMoveUp?.invoke(); true
                                }

                                (event.key == Key.DirectionDown) -> {
                                    onMoveDown?.invoke(); true
                                }

                                (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.ButtonA || event.key == Key.Spacebar) -> {
                                    onClick(); true
                                }

                                else -> false
                            }
                        }
                } else {
                    Modifier
                }
            )
            .clip(RoundedCornerShape(10.dp))
            .background(bgColor)
            .border(1.dp, borderColor, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The radio button shares onClick with the row, so tapping either selects the same option.
        RadioButton(
            selected = isSelected,
            onClick = onClick,
            colors = RadioButtonDefaults.colors(
                selectedColor = SwitchColorTokens.neonBlue,
                unselectedColor = Color(0xFF64748B)
            )
        )
        Spacer(Modifier.width(8.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                    color = Color.White,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The badge is shown only for options flagged as recommended, next to the title.
                if (isRecommended) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(SwitchColorTokens.neonBlue.copy(alpha = 0.2f))
                            .border(1.dp, SwitchColorTokens.neonBlue.copy(alpha = 0.6f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(
                            text = "推荐",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = SwitchColorTokens.neonBlue,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                }
            }
            // A blank description is omitted entirely; otherwise it is capped at two lines with an
            // ellipsis.
            if (description.isNotBlank()) {
                Text(
                    text = description,
                    color = Color(0xFF94A3B8),
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
