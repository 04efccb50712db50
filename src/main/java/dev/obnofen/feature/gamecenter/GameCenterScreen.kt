/*
 * Renders the Game Center by deriving a small semantic color set from the current Material theme
 * and providing it to descendants through a composition local. Inside a full-screen Box it picks a
 * layout from the selected destination and, when a detail is selected, also draws the detail view.
 * User input leaves only through onAction.
 */
package dev.obnofen.feature.gamecenter

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldSemanticColors
import dev.obnofen.core.designsystem.LocalHandheldSemanticColors

@Composable
fun GameCenterScreen(
    state: GameCenterUiState,
    onAction: (GameCenterUiAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    val primary = MaterialTheme.colorScheme.primary
    // A background luminance below 0.5 counts as dark, so a black background (luminance 0) selects
    // the darker info and stronger scrim variants.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // Keyed on primary and isDark, so the color set is rebuilt only when one of them changes.
    val storeColors = remember(primary, isDark) {
        HandheldSemanticColors(
            statusHealthy = primary,
            statusWarning = Color(0xFFFFCF70),
            statusInfo = if (isDark) Color(0xFF9AA8B4) else Color(0xFF53616C),
            focusRing = primary,
            focusRingWidth = 1.dp,
            focusScrim = if (isDark) Color(0xB3000508) else Color(0x66000508),
        )
    }
    CompositionLocalProvider(LocalHandheldSemanticColors provides storeColors) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(SwitchStoreColors.contentBackground)
                .testTag("obnofen-game-center-screen"),
            contentAlignment = Alignment.TopStart,
        ) {
            when (state.selectedDestination) {
                // While a detail is selected, the catalog gets enabled = false.
                GameCenterDestination.CATALOG -> SwitchCatalogLayout(
                    state,
                    onAction,
                    enabled = state.selectedDetail == null,
                )
                // Both the uploaded-games and Baidu self-stored destinations share one layout.
                GameCenterDestination.UPLOADED_GAMES,
                GameCenterDestination.BAIDU_SELF_STORED,
                -> UploadedGamesLayout(state, onAction)
            }
            // Declared after the layout in the same Box, so the detail view draws on top of it.
            if (state.selectedDetail != null) {
                SwitchGameDetailView(detail = state.selectedDetail, onAction = onAction)
            }
        }
    }
}
