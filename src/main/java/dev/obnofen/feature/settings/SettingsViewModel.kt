/*
 * Keeps the settings screen's state in one state flow and turns user actions into preference
 * writes, one-shot navigation effects, background image imports, and storage scan and cleanup
 * work. The same mutable state is shared with SettingsPreferencesWriter, which receives repository
 * values and persists edits, so views only read `state` and collect `effects`. Storage cleanup
 * takes two steps: a request fetches a cleanup preview and opens a confirmation dialog, then a
 * confirm runs the matching cleanup call, reports the result and rescans. The saving,
 * importingBackground and isCleaningStorage flags, together with an open dialog, decide which
 * actions are accepted while work is running.
 */
package dev.obnofen.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import dev.obnofen.core.domain.CacheCleanupPreview
import dev.obnofen.core.domain.HomeBackgroundImporter
import dev.obnofen.core.domain.ProductPreferences
import dev.obnofen.core.domain.StorageInventoryPort
import dev.obnofen.core.domain.StorageInventorySnapshot
import dev.obnofen.core.domain.UserPreferencesRepository
import dev.obnofen.core.domain.formatByteSize
import dev.obnofen.core.domain.withHomeBackground

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

/**
 * initialCategory only seeds the selected category in the first state; the other constructor
 * arguments are kept for the lifetime of the view model.
 */
class SettingsViewModel(
    private val repository: UserPreferencesRepository,
    private val storageInventory: StorageInventoryPort,
    initialCategory: SettingsCategory,
    private val backgroundImporter: HomeBackgroundImporter,
) : ViewModel() {
    /**
     * Only the selected category is set here; every other field starts at the SettingsUiState
     * defaults until the repository collection and the first scan fill it in.
     */
    private val mutableState = MutableStateFlow(SettingsUiState(selectedCategory = initialCategory))
    val state: StateFlow<SettingsUiState> = mutableState.asStateFlow()
    /**
     * Effects are one-shot events. receiveAsFlow hands each element to a single collector once,
     * and the buffered channel lets sends complete without waiting while space remains.
     */
    private val effectsChannel = Channel<SettingsUiEffect>(Channel.BUFFERED)
    val effects: Flow<SettingsUiEffect> = effectsChannel.receiveAsFlow()
    /**
     * The writer gets the same mutableState and viewModelScope, so whatever it changes
     * (preferences, saving) appears directly in `state`.
     */
    private val preferencesWriter = SettingsPreferencesWriter(
        repository = repository,
        scope = viewModelScope,
        state = mutableState,
    )

    /**
     * Replaced on each refresh after the previous scan is cancelled, so only the latest scan
     * writes the storage field.
     */
    private var storageScanJob: Job? = null

    /**
     * Holds the latest preview or cleanup coroutine; requestStorageCleanup and
     * confirmStorageCleanup refuse to start a new one while it is still active.
     */
    private var storageCleanupJob: Job? = null

    init {
        // Each value the repository emits is passed to the writer for the whole life of
        // viewModelScope; the storage scan then starts at once, alongside this collection.
        viewModelScope.launch { repository.observeProductPreferences().collect { preferencesWriter.onRepositoryValue(it) } }
        refreshStorageInventory()
    }

    /**
     * Category selection only changes UI state and is never persisted, while each preference edit
     * goes through save.
     */
    fun onAction(action: SettingsUiAction) {
        when (action) {
            is SettingsUiAction.CategorySelected -> mutableState.update { it.copy(selectedCategory = action.value) }
            is SettingsUiAction.AppearanceSelected -> save { it.copy(appearance = action.value) }
            is SettingsUiAction.LanguageSelected -> save { it.copy(appLanguage = action.value) }
            is SettingsUiAction.ConfirmButtonSelected -> save { it.copy(confirmButton = action.value) }
            is SettingsUiAction.ReduceMotionChanged -> save { it.copy(reduceMotion = action.value) }
            is SettingsUiAction.ActionHintsChanged -> save { it.copy(showActionHints = action.value) }
            is SettingsUiAction.ConfirmBeforeLaunchChanged -> save { it.copy(confirmBeforeLaunch = action.value) }
            // Defaults are written as one fresh ProductPreferences. This is refused while a
            // background import is running, because that import ends with its own save.
            SettingsUiAction.RestoreDefaults -> if (!mutableState.value.importingBackground) {
                preferencesWriter.persist(ProductPreferences())
            }
            // Refused during cleanup, because a completed or failed cleanup triggers its own
            // rescan.
            SettingsUiAction.RefreshStorageInventory -> if (!mutableState.value.isCleaningStorage) refreshStorageInventory()
            SettingsUiAction.ClearStorageCaches -> requestStorageCleanup(
                SettingsStorageCleanupKind.DISCARDABLE_CACHES,
            )
            SettingsUiAction.ManageStorageCaches -> loadCacheCategories()
            is SettingsUiAction.ToggleCache -> {
                val current = mutableState.value
                val cachePreview = current.cachePreview
                // A toggle is accepted only while no cleanup is running, no dialog is open, and
                // the loaded preview lists this category with more than 0 bytes and not
                // unavailable. For example, a category that reports 0 bytes can never be selected.
                if (!current.isCleaningStorage && current.storageCleanupDialog == null &&
                    cachePreview?.categories?.any {
                        it.category == action.category && it.bytes > 0L && !it.unavailable
                    } == true
                ) {
                    // Flips membership: a category already in the set is removed, otherwise it is
                    // added.
                    mutableState.update {
                        it.copy(
                            selectedCaches = if (action.category in it.selectedCaches) {
                                it.selectedCaches - action.category
                            } else {
                                it.selectedCaches + action.category
                            },
                        )
                    }
                }
            }
            // At least one selected category is required before a selected-caches preview is
            // requested.
            SettingsUiAction.PreviewSelectedCaches -> if (mutableState.value.selectedCaches.isNotEmpty()) {
                requestStorageCleanup(SettingsStorageCleanupKind.SELECTED_CACHES)
            }
            SettingsUiAction.CleanOrphanedResidue -> requestStorageCleanup(
                SettingsStorageCleanupKind.INSTALLED_PACKAGE_RESIDUE,
            )
            SettingsUiAction.ConfirmStorageCleanup -> confirmStorageCleanup()
            SettingsUiAction.DismissStorageCleanup -> dismissStorageCleanup()
            is SettingsUiAction.PickBackground -> {
                // Only asks the UI to open a picker; the actual import starts when
                // BackgroundSelected arrives.
                if (!mutableState.value.importingBackground && !mutableState.value.saving) {
                    emit(SettingsUiEffect.PickBackground(action.style))
                }
            }
            is SettingsUiAction.BackgroundSelected -> {
                if (!mutableState.value.importingBackground) {
                    // The flag is set synchronously, before the coroutine starts, so a second
                    // BackgroundSelected arriving in the meantime is refused. Any earlier error is
                    // also cleared.
                    mutableState.update { it.copy(importingBackground = true, error = null) }
                    viewModelScope.launch {
                        try {
                            // The value returned by the importer is what gets written into the
                            // preferences for the chosen style.
                            val stored = backgroundImporter.importImage(action.source)
                            save { it.withHomeBackground(action.style, stored) }
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (failure: Exception) {
                            mutableState.update {
                                // Uses a fixed fallback text when the failure has no message.
                                it.copy(error = failure.message ?: "背景图片导入失败")
                            }
                        } finally {
                            // Runs on success, failure and cancellation alike, so the import flag
                            // cannot stay set.
                            mutableState.update { it.copy(importingBackground = false) }
                        }
                    }
                }
            }
            is SettingsUiAction.ClearBackground -> if (!mutableState.value.importingBackground) {
                save { it.withHomeBackground(action.style, "") }
            }
            // Back, captures and membership use the full canNavigateAway check, while backup,
            // account and onboarding below check only `saving`.
            SettingsUiAction.Back -> if (canNavigateAway()) emit(SettingsUiEffect.NavigateBack)
            SettingsUiAction.CapturesRequested -> if (canNavigateAway()) {
                emit(SettingsUiEffect.OpenCaptures)
            }
            SettingsUiAction.BackupRequested -> if (!mutableState.value.saving) {
                emit(SettingsUiEffect.OpenBackup)
            }
            SettingsUiAction.AccountRequested -> if (!mutableState.value.saving) {
                emit(SettingsUiEffect.OpenAccount)
            }
            SettingsUiAction.ShowOnboarding -> if (!mutableState.value.saving) {
                emit(SettingsUiEffect.OpenOnboarding)
            }
            SettingsUiAction.MembershipRequested -> if (canNavigateAway()) {
                emit(SettingsUiEffect.OpenMembership)
            }
            // These three effects are emitted without any state check.
            SettingsUiAction.CaltaniaAdvancedSettingsRequested ->
                emit(SettingsUiEffect.OpenCaltaniaAdvancedSettings)
            SettingsUiAction.CaltaniaContainerManagerRequested ->
                emit(SettingsUiEffect.OpenCaltaniaContainerManager)
            SettingsUiAction.CaltaniaInputControlsRequested ->
                emit(SettingsUiEffect.OpenCaltaniaInputControls)
        }
    }

    /**
     * Every preference edit goes through the writer, which owns persisting and the related state
     * updates.
     */
    private fun save(transform: (ProductPreferences) -> ProductPreferences) {
        preferencesWriter.update(transform)
    }

    /**
     * Loads a fresh preview for the category picker. The old preview and selection are cleared
     * first, so toggles are refused until the new categories arrive.
     */
    private fun loadCacheCategories() {
        val current = mutableState.value
        if (current.isCleaningStorage || current.storageCleanupDialog != null) return
        mutableState.update {
            it.copy(
                isCleaningStorage = true,
                storageCleanupMessage = null,
                storageCleanupIsError = false,
                cachePreview = null,
                selectedCaches = emptySet(),
            )
        }
        // Unlike requestStorageCleanup, this does not check storageCleanupJob; it relies only on
        // the isCleaningStorage and dialog guard above.
        storageCleanupJob = viewModelScope.launch {
            try {
                // requireNotNull turns a null preview into an IllegalArgumentException carrying
                // the given text, which the generic catch then reports as an error message.
                val preview = requireNotNull(storageInventory.previewCleanup()) { "分类清理不可用" }
                mutableState.update { it.copy(isCleaningStorage = false, cachePreview = preview) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                val message = failureMessage(failure)
                mutableState.update {
                    it.copy(
                        isCleaningStorage = false,
                        storageCleanupMessage = message,
                        storageCleanupIsError = true,
                    )
                }
            }
        }
    }

    /**
     * Both the kind and isCleaningStorage are set before the launch, so repeated requests are
     * refused until the preview arrives or fails.
     */
    private fun requestStorageCleanup(kind: SettingsStorageCleanupKind) {
        val current = mutableState.value
        if (current.isCleaningStorage || current.storageCleanupDialog != null) return
        if (storageCleanupJob?.isActive == true) return
        mutableState.update {
            it.copy(
                isCleaningStorage = true,
                storageCleanupKind = kind,
                storageCleanupMessage = null,
                storageCleanupIsError = false,
            )
        }
        storageCleanupJob = viewModelScope.launch {
            try {
                val preview = storageInventory.previewCleanup()
                // With no preview, no dialog opens and the kind is cleared, so the user only sees
                // an error message and nothing is deleted.
                if (preview == null) {
                    mutableState.update {
                        it.copy(
                            isCleaningStorage = false,
                            storageCleanupKind = null,
                            storageCleanupMessage = "无法确认安全清理范围，未执行清理。",
                            storageCleanupIsError = true,
                        )
                    }
                    return@launch
                }
                mutableState.update {
                    it.copy(
                        isCleaningStorage = false,
                        storageCleanupKind = kind,
                        storageCleanupDialog = if (kind == SettingsStorageCleanupKind.SELECTED_CACHES) {
                            // The selected-caches dialog is built from the selection held in the
                            // state at the moment of the update.
                            selectedCacheConfirmation(preview, it.selectedCaches)
                        } else {
                            cleanupDialog(kind, preview)
                        },
                        cachePreview = if (kind == SettingsStorageCleanupKind.SELECTED_CACHES) {
                            preview
                        } else {
                            it.cachePreview
                        },
                    )
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                val message = "清理预览失败：${failureMessage(failure)}"
                mutableState.update {
                    it.copy(
                        isCleaningStorage = false,
                        storageCleanupKind = null,
                        storageCleanupMessage = message,
                        storageCleanupIsError = true,
                    )
                }
            }
        }
    }

    private fun confirmStorageCleanup() {
        val current = mutableState.value
        // Both a pending kind and an open dialog are required; without either, the confirm is
        // ignored.
        val kind = current.storageCleanupKind ?: return
        val dialog = current.storageCleanupDialog ?: return
        // A dialog already marked busy, or built with canConfirm false, cannot start a cleanup.
        if (current.isCleaningStorage || dialog.busy || !dialog.canConfirm) return
        if (storageCleanupJob?.isActive == true) return
        // Marking the dialog busy also blocks dismissStorageCleanup until the job finishes.
        mutableState.update {
            it.copy(
                isCleaningStorage = true,
                storageCleanupMessage = null,
                storageCleanupIsError = false,
                storageCleanupDialog = dialog.copy(
                    busy = true,
                    errorMessage = null,
                ),
            )
        }
        storageCleanupJob = viewModelScope.launch {
            try {
                val report = when (kind) {
                    SettingsStorageCleanupKind.SELECTED_CACHES ->
                        storageInventory.clearSelectedCaches(current.selectedCaches.toSet())
                    SettingsStorageCleanupKind.DISCARDABLE_CACHES ->
                        storageInventory.clearCaches()
                    SettingsStorageCleanupKind.INSTALLED_PACKAGE_RESIDUE ->
                        storageInventory.cleanOrphanedGameResidue()
                }
                // A failed re-preview only leaves the preview empty; it does not turn a completed
                // cleanup into a failure.
                val updatedPreview = try {
                    storageInventory.previewCleanup()
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Exception) {
                    null
                }
                // Example: with deletedBytes 0 the first part is skipped and the message starts
                // with the net free-space gain. The details text is appended only when it is not
                // blank.
                val message = buildString {
                    if (report.deletedBytes > 0L) {
                        append("已删除 ${formatByteSize(report.deletedBytes)}；")
                    }
                    append("可用空间净增加 ${formatByteSize(report.freedBytes)}")
                    if (report.details.isNotBlank()) append("。${report.details}")
                }
                // The message is marked as an error whenever any candidate was skipped, even
                // though the cleanup call itself returned. The selection is reset and the dialog
                // closes.
                mutableState.update {
                    it.copy(
                        isCleaningStorage = false,
                        storageCleanupKind = null,
                        storageCleanupDialog = null,
                        storageCleanupMessage = message,
                        storageCleanupIsError = report.skippedCandidates > 0,
                        cachePreview = updatedPreview,
                        selectedCaches = emptySet(),
                    )
                }
                // The rescan cancels any scan still running, so the storage figures reflect the
                // state after cleanup.
                refreshStorageInventory()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                val message = "清理失败：${failureMessage(failure)}"
                mutableState.update {
                    it.copy(
                        isCleaningStorage = false,
                        storageCleanupMessage = message,
                        storageCleanupIsError = true,
                        storageCleanupDialog = it.storageCleanupDialog?.copy(
                            busy = false,
                            errorMessage = message,
                            canConfirm = false,
                        ),
                    )
                }
                // The inventory is rescanned even after a failure, since part of the cleanup may
                // already have run.
                refreshStorageInventory()
            }
        }
    }

    private fun dismissStorageCleanup() {
        val current = mutableState.value
        // Dismissal is refused while a preview or cleanup is running. It leaves the preview and
        // selection in place.
        if (current.isCleaningStorage || current.storageCleanupDialog?.busy == true) return
        mutableState.update {
            it.copy(
                storageCleanupKind = null,
                storageCleanupDialog = null,
            )
        }
    }

    private fun refreshStorageInventory() {
        // Cancelling first means an older, slower scan can never overwrite a newer result.
        storageScanJob?.cancel()
        mutableState.update { it.copy(storage = StorageInventoryUiState.Loading) }
        storageScanJob = viewModelScope.launch {
            try {
                val snapshot = storageInventory.scan()
                mutableState.update {
                    it.copy(storage = StorageInventoryUiState.Ready(snapshot))
                }
            } catch (cancelled: CancellationException) {
                // Only cancellation propagates; any other scan failure is shown as Unavailable.
                throw cancelled
            } catch (_: Exception) {
                mutableState.update { it.copy(storage = StorageInventoryUiState.Unavailable) }
            }
        }
    }

    private fun cleanupDialog(
        kind: SettingsStorageCleanupKind,
        preview: CacheCleanupPreview,
    ): StorageCleanupDialogState {
        // Details shared by both dialog kinds. The volume line is skipped when volumeId is
        // "unknown", and the kept-package line appears only when keptPackageBytes is above 0.
        val sharedDetails = buildList {
            add(
                "当前可用空间：${formatByteSize(preview.availableBytes)} / " +
                    formatByteSize(preview.totalBytes),
            )
            if (preview.volumeId != "unknown") add("目标存储卷：${preview.volumeId}")
            add("可安全清理：${formatByteSize(preview.reclaimableBytes)}")
            add("其中已安装包暂存：${formatByteSize(preview.installedPackageBytes)}")
            add(
                "受保护的任务与持久数据：${formatByteSize(preview.protectedBytes)}（不会清理）",
            )
            if (preview.keptPackageBytes > 0) {
                add("已选择保留的安装包：${formatByteSize(preview.keptPackageBytes)}（不会清理）")
            }
        }
        return when (kind) {
            // Reads the current selection from state, the same rule requestStorageCleanup applies
            // directly.
            SettingsStorageCleanupKind.SELECTED_CACHES ->
                selectedCacheConfirmation(preview, mutableState.value.selectedCaches)
            SettingsStorageCleanupKind.DISCARDABLE_CACHES -> StorageCleanupDialogState(
                title = "确认清理缓存",
                message = "预计可安全清理 ${formatByteSize(preview.reclaimableBytes)}，" +
                    "其中已安装包暂存 ${formatByteSize(preview.installedPackageBytes)}；" +
                    "另有 ${formatByteSize(preview.protectedBytes)} 受保护数据不会清理。" +
                    "只会处理未被任务引用的缓存，游戏、存档、容器和运行库都会保留。",
                confirmLabel = "清理缓存",
                details = sharedDetails,
                canConfirm = preview.reclaimableBytes > 0L,
            )
            SettingsStorageCleanupKind.INSTALLED_PACKAGE_RESIDUE -> StorageCleanupDialogState(
                title = "确认删除安装暂存",
                message = "可删除 ${formatByteSize(preview.installedPackageBytes)} 已安装包暂存；" +
                    "${formatByteSize(preview.protectedBytes)} 受保护数据不会清理。只处理已有完整安装凭证" +
                    "且当前没有任务引用的暂存，游戏本体、存档、容器和任务数据都会保留。",
                confirmLabel = "删除安装暂存",
                details = sharedDetails,
                canConfirm = preview.installedPackageBytes > 0L,
            )
        }
    }

    /**
     * True only when nothing is saving, importing or cleaning and no cleanup dialog is open.
     */
    private fun canNavigateAway(): Boolean {
        val current = mutableState.value
        return !current.saving && !current.importingBackground &&
            !current.isCleaningStorage && current.storageCleanupDialog == null
    }

    private fun failureMessage(failure: Throwable): String {
        // A null or blank message falls back to the exception's simple class name; for example, an
        // IOException without a message yields "IOException".
        return failure.message?.takeIf { it.isNotBlank() } ?: failure.javaClass.simpleName
    }

    private fun emit(effect: SettingsUiEffect) {
        // Each effect is sent from its own coroutine, so onAction returns without waiting on the
        // channel.
        viewModelScope.launch { effectsChannel.send(effect) }
    }

    private companion object {
        // Fallback port whose scan always fails.
        val unavailableStorageInventory: StorageInventoryPort = object : StorageInventoryPort {
            override suspend fun scan(): StorageInventorySnapshot =
                error("Storage inventory port was not provided")
        }
    }

/**
 * Always builds a SettingsViewModel from its four stored arguments and casts it to the requested
 * type, whatever modelClass names.
 */
class Factory(
    private val repository: UserPreferencesRepository,
    private val storageInventory: StorageInventoryPort,
    private val initialCategory: SettingsCategory,
    private val backgroundImporter: HomeBackgroundImporter,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return SettingsViewModel(repository, storageInventory, initialCategory, backgroundImporter) as T
        }
    }
}
