/*
 * Renders GameDetailScreen purely from a GameDetailUiState held in a Compose mutableStateOf and
 * records every GameDetailUiAction the screen reports. Tests start from detailState(), a fully
 * specified shortcut game with catalog facts and one auxiliary launch target, and change it with
 * copy(). Writing state.value recomposes the screen, so a test can open a dialog mid-test without
 * any action being sent. shortcutConfig() supplies the runtime settings snapshot that drives the
 * settings-page tests. Teardown clears the content, then pauses, stops and destroys the activity.
 */
package dev.obnofen.feature.gamedetail

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.winns.backup.save.clearContent
import dev.obnofen.core.designsystem.ObnoFenTheme
import dev.obnofen.core.domain.LibraryGame
import dev.obnofen.core.domain.LibraryGameKind
import dev.obnofen.core.domain.RuntimeConfigEditor
import dev.obnofen.core.domain.RuntimeConfigEntry
import dev.obnofen.core.domain.RuntimeConfigField
import dev.obnofen.core.domain.RuntimeConfigOption
import dev.obnofen.core.domain.RuntimeConfigSnapshot
import dev.obnofen.core.domain.RuntimeConfigSource
import dev.obnofen.core.domain.RuntimeConfigTargetKind
import dev.obnofen.core.domain.catalog.CatalogGameEntry
import dev.obnofen.core.model.GameId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** The game detail screen and its runtime settings page, driven by state, reporting actions. */
@RunWith(AndroidJUnit4::class)
class GameDetailScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Stays null until show() runs, so teardown is skipped for a test that never built an
     * activity.
     */
    private var controller: ActivityController<ComponentActivity>? = null
    /**
     * Every action the screen reports, in order. Tests read the last entry or the whole list.
     */
    private val actions = mutableListOf<GameDetailUiAction>()
    /**
     * Held as a field so that show() and later mid-test writes both update the holder the content
     * reads.
     */
    private val state = mutableStateOf(detailState())

    @After
    fun closeActivity() {
        controller?.let {
            compose.clearContent(it.get())
            it.pause().stop().destroy()
        }
    }

    /**
     * The state is set before composing, so the first frame already shows the initial state.
     */
    private fun show(initial: GameDetailUiState) {
        state.value = initial
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        controller!!.get().setContent {
            // The content reads state.value inside the composable, so each later write recomposes
            // the screen.
            ObnoFenTheme { GameDetailScreen(state.value) { actions += it } }
        }
        compose.waitForIdle()
    }

    @Test
    fun detailShowsGameAndCatalogFactsAndSendsLaunchAuxiliaryAndDelete() {
        show(detailState())
        compose.onNodeWithText("Hollow Peak").assertIsDisplayed()
        // The developer comes from the catalog entry, not from the library game.
        compose.onNodeWithText("Quiet Studio").assertIsDisplayed()
        // The primary button's label carries the "A" button prefix.
        compose.onNodeWithText("A 启动游戏").performClick()
        // The auxiliary button's label is built from an emoji prefix, "启动：" and the target's
        // label.
        compose.onNodeWithText("⚙️ 启动：配置工具").performClick()
        // The auxiliary launch carries the target id, not its label.
        assertEquals(listOf(GameDetailUiAction.Launch, GameDetailUiAction.LaunchAuxiliaryTarget("shortcut:1:setup")), actions)

        // The delete dialog starts on "remove from list"; choosing migrate changes what confirm sends.
        state.value = state.value.copy(deleteDialogVisible = true)
        compose.waitForIdle()
        // The mode option tags end in the enum constant's name.
        compose.onNodeWithTag("game-delete-mode-MIGRATE_TO_CLOUD").performClick()
        compose.onNodeWithTag("game-delete-confirm").performClick()
        // Confirm sends the mode chosen last, not the default mode.
        assertEquals(GameDetailUiAction.ConfirmDelete(GameDeleteMode.MIGRATE_TO_CLOUD), actions.last())
    }

    @Test
    fun settingsPageListsTheSectionsFieldsAndSendsEdits() {
        show(detailState().copy(optionsVisible = true, config = shortcutConfig()))
        // A shortcut config hides the container-only runtime family; the general section keeps the
        // launch arguments and the two binding rows of a shortcut game.
        assertTrue(compose.onAllText("运行环境架构").isEmpty())
        compose.onNodeWithText("\u5207\u6362\u5bb9\u5668").assertIsDisplayed()
        // A text field's row sends a request for its editor instead of editing inline.
        compose.onNodeWithText("启动参数").performClick()
        assertEquals(GameDetailUiAction.ConfigFieldRequested(RuntimeConfigField.EXEC_ARGS), actions.last())

        // A toggle sends the other option at once.
        compose.onNodeWithText("画面").performClick()
        compose.onNodeWithText("强制全屏").performClick()
        // The current value is "0", so a click sends "1", the other of the toggle's two options.
        assertEquals(GameDetailUiAction.ConfigValueSelected(RuntimeConfigField.FORCE_FULLSCREEN, "1"), actions.last())

        // Box64 runtime: only the Box64 preset shows, next to the legacy entries.
        compose.onNodeWithText("高级").performClick()
        compose.onNodeWithText("Box64 性能方案").assertIsDisplayed()
        assertTrue(compose.onAllText("FEXCore 性能方案").isEmpty())
        compose.onNodeWithText("容器设置").performClick()
        assertEquals(GameDetailUiAction.ContainerSettingsRequested, actions.last())
    }

    @Test
    fun selectedTextFieldOpensItsDialogAndSubmitsTheTypedValue() {
        // A selected text field means its dialog is open from the first frame.
        show(
            detailState().copy(
                optionsVisible = true,
                config = shortcutConfig(),
                selectedConfigField = RuntimeConfigField.EXEC_ARGS,
            ),
        )
        // The dialog's field is the only node that accepts text input.
        compose.onNode(hasSetTextAction()).performTextInput("-dx11")
        compose.onNodeWithText("保存").performClick()
        // The submitted value is the typed text, unchanged.
        assertEquals(GameDetailUiAction.ConfigTextSubmitted(RuntimeConfigField.EXEC_ARGS, "-dx11"), actions.last())
    }

    @Test
    fun bindingMenusSendTheChosenContainerAndSaveProfile() {
        show(
            detailState().copy(
                optionsVisible = true,
                config = shortcutConfig(),
                containerBindingDialogVisible = true,
                containerBindingOptions = listOf(
                    GameContainerBindingOptionUi(1, "电脑-1", "Box64", selected = true, enabled = true, createsShortcut = false, unavailableReason = null, saveNotice = null),
                    GameContainerBindingOptionUi(2, "电脑-2", "FEX", selected = false, enabled = true, createsShortcut = true, unavailableReason = null, saveNotice = "未迁移存档"),
                ),
            ),
        )
        // The second option's subtitle joins its runtime, the shortcut-creation notice and its
        // save notice with " · ".
        compose.onNodeWithText("FEX · 选择后创建游戏快捷方式 · 未迁移存档").assertIsDisplayed()
        // Spinner items are tagged with the container id.
        compose.onNodeWithTag("obnofen-handheld-spinner-item-2").performClick()
        // The action carries the chosen container's id.
        assertEquals(GameDetailUiAction.ContainerBindingSelected(2), actions.last())

        // A bound profile the catalog no longer lists stays first and selectable.
        state.value = state.value.copy(
            containerBindingDialogVisible = false,
            saveBindingDialogVisible = true,
            saveBindingCurrentCanonicalGameId = "winns.game.local.old-peak",
            saveBindingOptions = listOf(SaveProfileBindingOptionUi("winns.game.local.hollow-peak", "Hollow Peak", "", "peak", selected = false)),
        )
        compose.waitForIdle()
        compose.onNodeWithText("当前绑定（目录未收录）").assertIsDisplayed()
        compose.onNodeWithTag("obnofen-handheld-spinner-item-winns.game.local.hollow-peak").performClick()
        // The selection carries the canonical game id of the chosen option.
        assertEquals(GameDetailUiAction.SaveBindingSelected("winns.game.local.hollow-peak"), actions.last())
    }

    /**
     * Returns the matching nodes as a list, which is empty when no node has the text.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllText(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes()

    /**
     * Every field is set explicitly. Tests override only what they exercise through copy().
     */
    private fun detailState() = GameDetailUiState(
        game = LibraryGame(
            id = GameId("winns.game.local.hollow-peak"),
            title = "Hollow Peak",
            entryPoint = "C:\\Games\\HollowPeak\\peak.exe",
            architecture = "x86_64",
            profileLabel = "默认",
            kind = LibraryGameKind.SHORTCUT,
        ),
        loading = false,
        operationMessage = null,
        operationError = null,
        launching = false,
        config = null,
        configLoading = false,
        configSaving = false,
        optionsVisible = false,
        selectedConfigField = null,
        saveBindingLoading = false,
        saveBindingSaving = false,
        saveBindingDialogVisible = false,
        saveBindingCurrentCanonicalGameId = null,
        saveBindingCurrentTitle = null,
        saveBindingOptions = emptyList(),
        containerBindingLoading = false,
        containerBindingSaving = false,
        containerBindingDialogVisible = false,
        currentContainerLabel = "Container-1",
        containerBindingNotice = null,
        containerBindingOptions = emptyList(),
        catalogEntry = CatalogGameEntry(
            gameId = "winns.game.local.hollow-peak",
            title = "Hollow Peak",
            publisher = "Quiet Press",
            developer = "Quiet Studio",
        ),
        auxiliaryTargets = listOf(GameLaunchTargetUi("shortcut:1:setup", "配置工具", isPrimary = false)),
        deleteDialogVisible = false,
        isDeleting = false,
    )

    /**
     * Builds a CHOICE entry sourced from the container, whose option ids double as labels, with no
     * selected values or parameters.
     */
    private fun choice(field: RuntimeConfigField, value: String, vararg options: String) = RuntimeConfigEntry(
        field = field,
        value = value,
        label = value,
        source = RuntimeConfigSource.CONTAINER,
        editor = RuntimeConfigEditor.CHOICE,
        options = options.map { RuntimeConfigOption(it, it) },
        selectedValues = emptySet(),
        parameters = emptyList(),
    )

    /**
     * A shortcut target whose entries cover one of each editor: choice, text and toggle.
     */
    private fun shortcutConfig() = RuntimeConfigSnapshot(
        targetKind = RuntimeConfigTargetKind.SHORTCUT,
        targetLabel = "Hollow Peak",
        entries = listOf(
            choice(RuntimeConfigField.RUNTIME_FAMILY, "BOX64_WINE", "BOX64_WINE", "FEX_ARM64EC"),
            RuntimeConfigEntry(
                RuntimeConfigField.EXEC_ARGS, "", "未设置", RuntimeConfigSource.DEFAULT,
                RuntimeConfigEditor.TEXT, emptyList(), emptySet(), emptyList(),
            ),
            RuntimeConfigEntry(
                RuntimeConfigField.FORCE_FULLSCREEN, "0", "关", RuntimeConfigSource.SHORTCUT_OVERRIDE,
                RuntimeConfigEditor.TOGGLE, listOf(RuntimeConfigOption("0", "关"), RuntimeConfigOption("1", "开")), emptySet(), emptyList(),
            ),
            choice(RuntimeConfigField.BOX64_PRESET, "COMPATIBILITY", "COMPATIBILITY", "PERFORMANCE"),
            choice(RuntimeConfigField.FEX_PRESET, "DEFAULT", "DEFAULT"),
        ),
    )
}
