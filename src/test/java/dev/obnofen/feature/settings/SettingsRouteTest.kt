/*
 * Robolectric UI tests that render SettingsRoute in a bare ComponentActivity on a 960x720 dp
 * landscape screen. Each navigation callback appends its own tag to opened, so a test checks which
 * exit was taken by comparing that list. The preference repository and the storage port are
 * fields, so assertions read back what the screen wrote. After each test the composition is
 * cleared before the activity is destroyed.
 */
package dev.obnofen.feature.settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.winns.backup.save.clearContent
import dev.obnofen.core.designsystem.ObnoFenTheme
import dev.obnofen.core.domain.ConfirmButtonPreference
import dev.obnofen.core.domain.FakeUserPreferencesRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The settings screen through its route, with in-memory preferences and storage ports. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h720dp-land")
class SettingsRouteTest {
    /**
     * An empty rule launches no activity; show() builds one through Robolectric.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private var controller: ActivityController<ComponentActivity>? = null

    @After
    fun closeActivity() {
        controller?.let {
            // Clears the composition while the activity is still alive, then runs it through
            // pause, stop and destroy.
            compose.clearContent(it.get())
            it.pause().stop().destroy()
        }
    }
    private val repository = FakeUserPreferencesRepository()
    private val storage = FakeStorageInventoryPort()
    private val opened = mutableListOf<String>()

    private fun show() {
        // The controller is stored before setContent, so teardown reaches the activity even if
        // composing fails.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { controller = it }.get()
        activity.setContent {
            ObnoFenTheme {
                SettingsRoute(
                    preferences = repository,
                    storageInventory = storage,
                    buildLabel = "11.0 (27)",
                    onBack = { opened += "back" },
                    onOpenLegacyContainers = { opened += "legacy-containers" },
                    onOpenLegacySettings = { opened += "legacy-settings" },
                    onOpenContainerSettings = { opened += "containers" },
                    onOpenInputSettings = { opened += "input" },
                    onOpenBackupSettings = { opened += "backup" },
                    onOpenAccount = { opened += "account" },
                    onOpenCaptures = { opened += "captures" },
                    onOpenMembership = { opened += "membership" },
                    homeBackgroundImporter = FakeBackgroundImporter(),
                )
            }
        }
        // Lets the first composition and the work it starts settle before assertions.
        compose.waitForIdle()
    }

    @Test
    fun confirmButtonChoiceIsStored() {
        show()
        compose.onNodeWithText("设置").assertExists()
        // The theme row shows its label beside the spinner value.
        assertTrue(compose.onAllNodesWithText("主题", useUnmergedTree = true)[1].fetchSemanticsNode().size.width > 0)
        compose.onNodeWithTag("obnofen-settings-category-controllers").performClick()
        // Choosing this option must store EAST in the repository.
        compose.onNodeWithText("右方按键确认（任天堂风格）").performClick()
        compose.waitForIdle()
        assertEquals(ConfirmButtonPreference.EAST, repository.stored.value.confirmButton)
        compose.onNodeWithTag("obnofen-action-settings-back").performClick()
        compose.waitForIdle()
        // Only the back callback fired.
        assertEquals(listOf("back"), opened)
    }

    @Test
    fun storageShowsTheScanAndOpensMyPc() {
        show()
        compose.onNodeWithTag("obnofen-settings-category-storage").performClick()
        // "2.0 GB" comes from the snapshot's 2 GiB of measured game content; scrolling brings the
        // storage rows into view.
        compose.onNodeWithText("2.0 GB").performScrollTo()
        // Estimated values carry "约" and partial ones "至少"; 512.0 MB is GIB / 2.
        compose.onNodeWithText("约 1.0 GB").assertExists()
        compose.onNodeWithText("至少 512.0 MB").assertExists()
        compose.onNodeWithText("我的电脑").performScrollTo().performClick()
        compose.waitForIdle()
        // This row opens the container settings callback, tagged "containers".
        assertEquals(listOf("containers"), opened)
    }

    @Test
    fun aboutShowsTheBuildAndABundledNotice() {
        show()
        compose.onNodeWithTag("obnofen-settings-category-about").performClick()
        compose.onNodeWithText("11.0 (27)").assertExists()
        compose.onNodeWithText("Box64 MIT 许可证").performScrollTo().performClick()
        // The notice is read from the assets off the main thread.
        compose.waitUntil(5_000) {
            compose.onAllNodesWithText("MIT License", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithTag("notice-close").performClick()
        // Closing the notice removes its text from the tree.
        compose.onNodeWithText("MIT License", substring = true).assertDoesNotExist()
    }
}
