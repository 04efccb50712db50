package dev.obnofen.feature.gamedetail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldActionBar
import dev.obnofen.core.designsystem.HandheldActionCommand
import dev.obnofen.core.designsystem.HandheldActionDensity
import dev.obnofen.core.designsystem.HandheldActionHint
import dev.obnofen.core.designsystem.HandheldLoadingIndicator
import dev.obnofen.core.designsystem.HandheldShellMetrics

@Composable
fun GameDetailScreen(state: GameDetailUiState, onAction: (GameDetailUiAction) -> Unit) {
    // While the options view is up it replaces this whole screen, so the controller shortcuts and
    // action bar below are not composed until optionsVisible turns false again.
    if (state.optionsVisible) {
        GameDetailConfigOptions(state, onAction)
        return
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("obnofen-screen-game-detail")
            .background(MaterialTheme.colorScheme.background)
            .gameDetailControllerShortcuts(state, onAction),
    ) {
        Text(
            "游戏详情",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Normal,
            modifier = Modifier.padding(horizontal = HandheldShellMetrics.horizontalInset, vertical = 10.dp),
        )
        // Loading is checked first, so a null game while still loading shows the spinner rather
        // than the missing-game error.
        if (state.loading) {
            // Each branch takes weight(1f) so the action bar stays pinned to the bottom whatever
            // the content.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                HandheldLoadingIndicator()
            }
        } else if (state.game == null) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text("所选游戏或电脑已经不存在", color = MaterialTheme.colorScheme.error)
            }
        } else {
            DetailContent(state = state, onAction = onAction, modifier = Modifier.weight(1f))
        }
        // The game check also lets state.game.title be read without a null check; the dialog never
        // shows once the game is gone.
        if (state.deleteDialogVisible && state.game != null) {
            DeleteGameDialog(
                title = state.game.title,
                deleting = state.isDeleting,
                onModeSelected = { mode -> onAction(GameDetailUiAction.DeleteConfirmed(mode)) },
                onDismiss = { onAction(GameDetailUiAction.DeleteDialogDismissed) },
            )
        }
        // The bar is shown in every state. Back and advanced settings stay enabled without a game.
        // Delete is blocked while a delete runs, and launch is blocked while launching or
        // deleting.
        HandheldActionBar(
            actions = listOf(
                HandheldActionCommand(
                    HandheldActionHint("B", "返回"),
                    { onAction(GameDetailUiAction.Back) },
                    density = HandheldActionDensity.COMPACT,
                ),
                HandheldActionCommand(
                    HandheldActionHint("Y", if (state.game?.favorite == true) "取消收藏" else "收藏"),
                    { onAction(GameDetailUiAction.FavoriteToggled) },
                    enabled = state.game != null,
                    selected = state.game?.favorite,
                    density = HandheldActionDensity.COMPACT,
                ),
                HandheldActionCommand(
                    HandheldActionHint("X", "运行配置"),
                    { onAction(GameDetailUiAction.OptionsRequested) },
                    enabled = state.game != null,
                    density = HandheldActionDensity.COMPACT,
                ),
                HandheldActionCommand(
                    HandheldActionHint("+", "高级设置"),
                    { onAction(GameDetailUiAction.AdvancedSettingsRequested) },
                    density = HandheldActionDensity.COMPACT,
                ),
                HandheldActionCommand(
                    HandheldActionHint("－", "删除"),
                    { onAction(GameDetailUiAction.DeleteRequested) },
                    enabled = state.game != null && !state.isDeleting,
                    density = HandheldActionDensity.COMPACT,
                ),
                HandheldActionCommand(
                    HandheldActionHint("A", if (state.launching) "启动中" else "启动"),
                    { onAction(GameDetailUiAction.Launch) },
                    enabled = state.game != null && !state.launching && !state.isDeleting,
                    selected = true,
                    density = HandheldActionDensity.COMPACT,
                ),
            ),
        )
    }
}
