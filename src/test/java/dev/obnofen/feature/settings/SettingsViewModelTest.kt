/*
 * Tests SettingsViewModel directly, with an UnconfinedTestDispatcher as Main so that work the
 * model launches runs inside onAction, and state can be checked right after each call. Every model
 * starts in the STORAGE category and is handed the field storage port, so building a model scans
 * storage at once. The fake repository and storage port are shared by all models built in a test,
 * so a later model sees what an earlier one wrote.
 */
package dev.obnofen.feature.settings

import dev.obnofen.core.domain.AppLanguagePreference
import dev.obnofen.core.domain.CacheCategory
import dev.obnofen.core.domain.CacheCategoryUsage
import dev.obnofen.core.domain.FakeUserPreferencesRepository
import dev.obnofen.core.domain.HomeBackgroundStyle
import dev.obnofen.core.domain.ProductPreferences
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeoutOrNull
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Rules of the settings view model: saving, storage inventory and cleanup, background import, leaving. */
// Robolectric keeps Dispatchers.Main (Android handler) inside the sandbox.
@RunWith(AndroidJUnit4::class)
@OptIn(ExperimentalCoroutinesApi::class)
class SettingsViewModelTest {
    private val repository = FakeUserPreferencesRepository()
    private val storage = FakeStorageInventoryPort()

    @Before
    fun mainDispatcher() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After
    fun resetMainDispatcher() = Dispatchers.resetMain()

    /**
     * Starting in STORAGE means construction scans at once; the cleanup test counts this first
     * scan.
     */
    private fun viewModel(importer: FakeBackgroundImporter = FakeBackgroundImporter()) =
        SettingsViewModel(repository, storage, SettingsCategory.STORAGE, importer)

    @Test
    fun choicesAreWrittenAndAFailedWriteIsReported() {
        val model = viewModel()
        assertEquals(SettingsCategory.STORAGE, model.state.value.selectedCategory)
        model.onAction(SettingsUiAction.LanguageSelected(AppLanguagePreference.JAPANESE))
        model.onAction(SettingsUiAction.ActionHintsChanged(false))
        // Both writes reached the repository before onAction returned, and saving is off again.
        assertEquals(AppLanguagePreference.JAPANESE, repository.stored.value.appLanguage)
        assertFalse(repository.stored.value.showActionHints)
        assertFalse(model.state.value.saving)

        // A failing write shows the exception message as the error, clears saving and leaves the
        // stored value unchanged.
        repository.failure = IOException("read-only")
        model.onAction(SettingsUiAction.ReduceMotionChanged(true))
        assertEquals("read-only", model.state.value.error)
        assertFalse(model.state.value.saving)
        assertFalse(repository.stored.value.reduceMotion)

        repository.failure = null
        // Writes the default ProductPreferences and clears the earlier error.
        model.onAction(SettingsUiAction.RestoreDefaults)
        assertEquals(ProductPreferences(), repository.stored.value)
        assertNull(model.state.value.error)
    }

    @Test
    fun inventoryIsReadyOrUnavailable() {
        assertEquals(StorageInventoryUiState.Ready(snapshot()), viewModel().state.value.storage)
        // A null inventory makes the next model's scan throw, so its storage state is Unavailable.
        storage.inventory = null
        assertEquals(StorageInventoryUiState.Unavailable, viewModel().state.value.storage)
    }

    @Test
    fun cacheCleanupAsksFirstAndRescansAfter() {
        // The preview lists one COVERS category of 1 GiB, so 1 GiB is reclaimable and the dialog
        // can be confirmed.
        storage.cleanupPreview = preview(CacheCategoryUsage(CacheCategory.COVERS, GIB))
        val model = viewModel()
        // This only opens the confirmation dialog; nothing has been cleaned yet.
        model.onAction(SettingsUiAction.ClearStorageCaches)
        val dialog = model.state.value.storageCleanupDialog!!
        assertTrue(dialog.canConfirm)
        assertTrue(storage.cleaned.isEmpty())
        model.onAction(SettingsUiAction.ConfirmStorageCleanup)
        // Confirming calls clearCaches, which the fake logs as "discardable".
        assertEquals(listOf("discardable"), storage.cleaned)
        val state = model.state.value
        assertNull(state.storageCleanupDialog)
        // The fake reports 1 GiB deleted and 1 GiB freed, and both show as 1.0 GB.
        assertEquals("已删除 1.0 GB；可用空间净增加 1.0 GB", state.storageCleanupMessage)
        assertFalse(state.storageCleanupIsError)
        // Two scans: one on construction and one after the cleanup.
        assertEquals(2, storage.scans)
    }

    @Test
    fun cleanupWithoutAPreviewDeletesNothing() = runTest {
        val model = viewModel()
        // The port returns no preview, so no dialog opens and nothing is deleted; only an error
        // message is shown.
        model.onAction(SettingsUiAction.CleanOrphanedResidue)
        assertNull(model.state.value.storageCleanupDialog)
        assertEquals("无法确认安全清理范围，未执行清理。", model.state.value.storageCleanupMessage)
        assertTrue(model.state.value.storageCleanupIsError)
        assertTrue(storage.cleaned.isEmpty())
        model.onAction(SettingsUiAction.Back)
        // first() suspends until the model emits NavigateBack.
        assertEquals(SettingsUiEffect.NavigateBack, model.effects.first())
    }

    @Test
    fun onlyReadableCategoriesWithDataCanBeChosen() {
        storage.cleanupPreview = preview(
            CacheCategoryUsage(CacheCategory.COVERS, GIB),
            CacheCategoryUsage(CacheCategory.DIAGNOSTIC_TEMP, 0),
            CacheCategoryUsage(CacheCategory.INSTALLED_PACKAGES, GIB, unavailable = true),
        )
        val model = viewModel()
        model.onAction(SettingsUiAction.ManageStorageCaches)
        // Every category is toggled, but only COVERS stays selected: DIAGNOSTIC_TEMP holds 0
        // bytes, INSTALLED_PACKAGES is unavailable and the rest are absent from the preview.
        CacheCategory.entries.forEach { model.onAction(SettingsUiAction.ToggleCache(it)) }
        assertEquals(setOf(CacheCategory.COVERS), model.state.value.selectedCaches)
        model.onAction(SettingsUiAction.PreviewSelectedCaches)
        model.onAction(SettingsUiAction.ConfirmStorageCleanup)
        // clearSelectedCaches received just {COVERS}, and the selection is emptied after the
        // cleanup.
        assertEquals(listOf("COVERS"), storage.cleaned)
        assertTrue(model.state.value.selectedCaches.isEmpty())
    }

    @Test
    fun changedCachesBlockTheSelectedCleanup() {
        val covers = CacheCategoryUsage(CacheCategory.COVERS, GIB)
        val preview = preview(covers, CacheCategoryUsage(CacheCategory.DIAGNOSTIC_TEMP, GIB))
        // When the preview lists only COVERS, a selection that also names DIAGNOSTIC_TEMP cannot
        // be confirmed; once both are listed, the same selection can.
        val dialog = selectedCacheConfirmation(preview(covers), setOf(CacheCategory.COVERS, CacheCategory.DIAGNOSTIC_TEMP))
        assertFalse(dialog.canConfirm)
        assertTrue(selectedCacheConfirmation(preview, setOf(CacheCategory.COVERS, CacheCategory.DIAGNOSTIC_TEMP)).canConfirm)
    }

    @Test
    fun pickedBackgroundIsImportedOrTheFailureShown() = runTest {
        val model = viewModel()
        model.onAction(SettingsUiAction.PickBackground(HomeBackgroundStyle.DARK))
        // Picking only emits an effect carrying the style; nothing is written yet.
        assertEquals(SettingsUiEffect.PickBackground(HomeBackgroundStyle.DARK), model.effects.first())
        // The content URI is imported as "/backgrounds/42" and stored as the dark background.
        model.onAction(SettingsUiAction.BackgroundSelected(HomeBackgroundStyle.DARK, "content://media/42"))
        assertEquals("/backgrounds/42", repository.stored.value.darkHomeBackground)
        assertFalse(model.state.value.importingBackground)

        // This importer throws, so its message becomes the error and the light background stays
        // unchanged.
        val failing = viewModel(FakeBackgroundImporter(IOException("图片无法读取")))
        failing.onAction(SettingsUiAction.BackgroundSelected(HomeBackgroundStyle.LIGHT, "content://media/43"))
        assertEquals("图片无法读取", failing.state.value.error)
        assertEquals("", repository.stored.value.lightHomeBackground)
        // Clearing needs no import, so it works even with the failing importer and replaces the
        // stored "/backgrounds/42".
        failing.onAction(SettingsUiAction.ClearBackground(HomeBackgroundStyle.DARK))
        assertEquals("", repository.stored.value.darkHomeBackground)
        // Neither the failed import nor the clear emits an effect within 10 ms.
        assertNull(withTimeoutOrNull(10) { failing.effects.first() })
    }
}
