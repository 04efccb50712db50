/*
 * Hosts the settings screen. The view model's state flows into SettingsScreen, and user actions
 * flow back through onAction. One-shot effects from the view model are collected here and mapped
 * either to host callbacks or to the system image picker. The picker round trip is the one
 * stateful path: the requesting style is saved, the picker is launched, and its result is turned
 * back into an action.
 */
package dev.obnofen.feature.settings

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.obnofen.core.domain.HomeBackgroundImporter
import dev.obnofen.core.domain.HomeBackgroundStyle
import dev.obnofen.core.domain.StorageInventoryPort
import dev.obnofen.core.domain.UserPreferencesRepository

/**
 * Settings destination: builds the view model, renders [SettingsScreen] and turns its effects
 * into the host's navigation callbacks. A picked home background comes back as BackgroundSelected.
 * [onOpenLegacyContainers] is taken from the host but no settings row leads to it.
 */
@Composable
fun SettingsRoute(
    preferences: UserPreferencesRepository,
    storageInventory: StorageInventoryPort,
    buildLabel: String?,
    onBack: () -> Unit,
    onOpenLegacyContainers: () -> Unit,
    onOpenLegacySettings: () -> Unit,
    onOpenContainerSettings: () -> Unit,
    onOpenInputSettings: () -> Unit,
    onOpenBackupSettings: () -> Unit,
    onOpenAccount: () -> Unit,
    onOpenCaptures: () -> Unit,
    onOpenMembership: () -> Unit,
    homeBackgroundImporter: HomeBackgroundImporter,
) {
    // The factory always opens on the APPEARANCE category. viewModel() keeps the instance across
    // recomposition and configuration change, so the factory runs only when no view model exists
    // yet for this owner.
    val viewModel: SettingsViewModel = viewModel(
        factory = SettingsViewModel.Factory(preferences, storageInventory, SettingsCategory.APPEARANCE, homeBackgroundImporter),
    )
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED.
    val state = viewModel.state.collectAsStateWithLifecycle().value
    // The style survives the trip to the picker, so the picked image lands on the row that asked.
    var pickingStyle by rememberSaveable { mutableStateOf<HomeBackgroundStyle?>(null) }
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val style = pickingStyle
        // The style is cleared before the uri is checked, so a cancelled pick with a null uri also
        // forgets it.
        pickingStyle = null
        if (uri != null && style != null) {
            viewModel.onAction(SettingsUiAction.BackgroundSelected(style, uri.toString()))
        }
    }
    // Keyed on the view model, so the collector restarts only if a different view model instance
    // comes back.
    LaunchedEffect(viewModel) {
        viewModel.effects.collect { effect ->
            when (effect) {
                SettingsUiEffect.NavigateBack -> onBack()
                SettingsUiEffect.OpenAccount -> onOpenAccount()
                SettingsUiEffect.OpenMembership -> onOpenMembership()
                SettingsUiEffect.OpenBackup -> onOpenBackupSettings()
                SettingsUiEffect.OpenCaptures -> onOpenCaptures()
                SettingsUiEffect.OpenCaltaniaContainerManager -> onOpenContainerSettings()
                SettingsUiEffect.OpenCaltaniaInputControls -> onOpenInputSettings()
                SettingsUiEffect.OpenCaltaniaAdvancedSettings -> onOpenLegacySettings()
                is SettingsUiEffect.PickBackground -> {
                    // Set before launch, because the result callback reads it to know which style
                    // the picked image belongs to.
                    pickingStyle = effect.style
                    imagePicker.launch("image/*")
                }
                // No onboarding screen exists in the app.
                SettingsUiEffect.OpenOnboarding -> Unit
            }
        }
    }
    // Back first dismisses an open storage-cleanup dialog; only when no dialog is showing does it
    // become a Back action.
    BackHandler {
        viewModel.onAction(
            if (state.storageCleanupDialog != null) SettingsUiAction.DismissStorageCleanup else SettingsUiAction.Back,
        )
    }
    SettingsScreen(state = state, onAction = viewModel::onAction, buildLabel = buildLabel)
}
