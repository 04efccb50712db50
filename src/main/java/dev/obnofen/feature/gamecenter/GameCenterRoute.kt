/*
 * Connects the game center screen to a view model built from the injected catalog, library and
 * cloud ports, and renders the screen from its state. State passes from the view model through an
 * account-scope check on uploaded games before it reaches the screen. User actions and the back
 * key go to the view model's onAction. One-shot effects come back and are mapped to the navigation
 * callbacks. Uploaded games are refreshed whenever accountGeneration changes and on every resume.
 */
package dev.obnofen.feature.gamecenter

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import dev.obnofen.core.domain.GameLibraryPort
import dev.obnofen.core.domain.UploadedGameDiscoveryPort
import dev.obnofen.core.domain.catalog.GetCatalogCategoriesUseCase
import dev.obnofen.core.domain.catalog.GetCatalogGameDetailUseCase
import dev.obnofen.core.domain.catalog.GetCatalogPageUseCase
import dev.obnofen.core.domain.catalog.GetRunProfilesUseCase
import dev.obnofen.core.domain.catalog.ObserveCatalogEntriesUseCase
import dev.obnofen.core.domain.catalog.RefreshCatalogUseCase
import dev.obnofen.core.model.GameId

@Composable
fun GameCenterRoute(
    observeCatalogEntries: ObserveCatalogEntriesUseCase,
    refreshCatalog: RefreshCatalogUseCase,
    gameLibrary: GameLibraryPort,
    getCatalogPage: GetCatalogPageUseCase? = null,
    getGameDetail: GetCatalogGameDetailUseCase? = null,
    getCatalogCategories: GetCatalogCategoriesUseCase? = null,
    getRunProfiles: GetRunProfilesUseCase? = null,
    onOpenGameDetail: (GameId) -> Unit,
    onOpenImport: () -> Unit,
    onOpenContainerProfile: ((gameTitle: String, profile: GameCenterContainerProfileUi, gameId: String?) -> Unit)? = null,
    onOpenHome: () -> Unit,
    cloudStatus: UploadedGameDiscoveryPort? = null,
    accountGeneration: Long = 0L,
    onOpenAccount: (GameId?) -> Unit = {},
    onOpenCloudLibrary: () -> Unit = {},
    onOpenMembership: () -> Unit = {},
    onOpenAccountEntry: () -> Unit = {},
) {
    // The factory runs only when no view model exists yet for this owner, so later changes to
    // these parameters never reach an existing instance.
    val viewModel: GameCenterViewModel = viewModel {
        GameCenterViewModel(
            observeCatalogEntries,
            refreshCatalog,
            gameLibrary,
            getCatalogPage,
            getGameDetail,
            getCatalogCategories,
            getRunProfiles,
            cloudStatus,
        )
    }
    val loadedState by viewModel.state.collectAsStateWithLifecycle()
    // Uploaded games loaded for another account are hidden and shown as loading until refreshed.
    val state = if (cloudStatus != null) {
        // Example: a list cached under scope A while accountScope() now returns B fails this test,
        // so the screen gets null games with loading set.
        if (loadedState.uploadedGames?.accountScope != cloudStatus.accountScope()) {
            loadedState.copy(
                uploadedGamesLoading = true,
                uploadedGames = null,
            )
        } else {
            loadedState
        }
    } else {
        loadedState
    }
    // Keyed on accountGeneration, so it runs on first composition and again after each account
    // switch.
    LaunchedEffect(viewModel, accountGeneration) {
        viewModel.refreshUploadedGames()
    }
    // On first start this runs alongside the effect above, so two refreshes may be requested.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.refreshUploadedGames()
    }
    // Collection restarts when accountGeneration changes, and until then it uses the callbacks
    // captured when it started.
    LaunchedEffect(viewModel, accountGeneration) {
        viewModel.effects.collect { effect ->
            when (effect) {
                is GameCenterUiEffect.OpenCloudGame -> onOpenAccount(effect.gameId)
                GameCenterUiEffect.OpenBaiduSelfStored -> onOpenCloudLibrary()
                GameCenterUiEffect.OpenMembership -> onOpenMembership()
                GameCenterUiEffect.OpenCloudLogin -> onOpenAccountEntry()
                is GameCenterUiEffect.OpenImportedGame -> onOpenGameDetail(effect.gameId)
                GameCenterUiEffect.NavigateToImport -> onOpenImport()
                GameCenterUiEffect.NavigateBack -> onOpenHome()
                is GameCenterUiEffect.ImportContainerProfile -> {
                    // With no onOpenContainerProfile supplied, this effect is ignored.
                    onOpenContainerProfile?.invoke(effect.gameTitle, effect.profile, effect.gameId)
                }
            }
        }
    }
    // Back goes through the view model, whose NavigateBack effect then calls onOpenHome.
    BackHandler {
        viewModel.onAction(GameCenterUiAction.BackClicked)
    }
    GameCenterScreen(
        state = state,
        onAction = viewModel::onAction,
    )
}
