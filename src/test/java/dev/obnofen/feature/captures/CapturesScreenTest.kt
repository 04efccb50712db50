/*
 * Drives the captures album and the feedback page end to end in a Robolectric ComponentActivity by
 * composing CapturesRoute with real use cases. The use cases run over a FakeArtifactRepository, or
 * over a WinNsArtifactRepository on app storage for export, and feedback goes to a
 * FakeSupportReportPort. Each test calls show, acts through semantics nodes found by test tag or
 * text, and then checks both the screen and what the fakes recorded. The compose rule is empty, so
 * the test keeps the ActivityController itself, and closeActivity clears the content and winds the
 * activity down after each test.
 */
package dev.obnofen.feature.captures

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.winns.backup.save.clearContent
import com.caltania.winns.captures.WinNsArtifactRepository
import dev.obnofen.core.domain.ArtifactRepository
import dev.obnofen.core.designsystem.ObnoFenTheme
import dev.obnofen.core.domain.CollectDiagnosticReportUseCase
import dev.obnofen.core.domain.DeleteArtifactUseCase
import dev.obnofen.core.domain.DiagnosticReportCollector
import dev.obnofen.core.domain.ExportArtifactUseCase
import dev.obnofen.core.domain.ObserveArtifactsUseCase
import dev.obnofen.core.domain.ReadArtifactPreviewUseCase
import dev.obnofen.core.domain.RefreshArtifactsUseCase
import dev.obnofen.core.model.ArtifactKind
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The album and the feedback page through CapturesRoute, as WinNsActivity shows them. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
class CapturesScreenTest {
    /**
     * An empty rule launches no activity of its own, so show can build one with Robolectric and
     * call setContent on it.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Set by show; it stays null when a test fails before show, and closeActivity then does
     * nothing.
     */
    private var controller: ActivityController<ComponentActivity>? = null
    /**
     * Starts with one screenshot and one diagnostic report, so the album counts two items; tests
     * that call show() with no argument read and change this instance.
     */
    private val repository = FakeArtifactRepository(artifact("shot-1.png"), artifact("report-a.json", ArtifactKind.DIAGNOSTIC_REPORT))
    /**
     * Records every submission and the last saved draft, which the feedback test inspects
     * afterwards.
     */
    private val support = FakeSupportReportPort()

    @After
    fun closeActivity() {
        // clearContent runs on the live activity before it is taken through pause, stop and
        // destroy.
        controller?.let {
            compose.clearContent(it.get())
            it.pause().stop().destroy()
        }
    }

    /**
     * Always stores the preview text of report-a.json on the shared fake, even when another
     * repository is passed in. It then builds a fresh activity and composes the route with every
     * use case built over the given repository. The diagnostic collector always returns an empty
     * JSON object.
     */
    private fun show(repository: ArtifactRepository = this.repository) {
        this.repository.texts["report-a.json"] = "{\"gpu\":\"ok\"}"
        val collector = object : DiagnosticReportCollector { override suspend fun collect() = "{}" }
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        controller!!.get().setContent {
            ObnoFenTheme {
                CapturesRoute(
                    observeArtifacts = ObserveArtifactsUseCase(repository),
                    refreshArtifacts = RefreshArtifactsUseCase(repository),
                    deleteArtifact = DeleteArtifactUseCase(repository),
                    exportArtifact = ExportArtifactUseCase(repository),
                    collectDiagnosticReport = CollectDiagnosticReportUseCase(collector, repository),
                    readArtifactPreview = ReadArtifactPreviewUseCase(repository),
                    onBack = {},
                    onGeneratedDiagnostic = {},
                    reportPort = support,
                )
            }
        }
        // Waiting here lets the first artifact list reach the screen before the test looks for
        // nodes.
        compose.waitForIdle()
    }

    @Test
    fun albumListsPreviewsAndDeletesThroughTheRepository() {
        show()
        // Two items, matching the two artifacts the fake starts with.
        compose.onNodeWithTag("obnofen-captures-filter-count").assertTextEquals("全部 · 2 项")

        // A report opens its details, and its preview reads the text through the repository.
        compose.onNodeWithTag("obnofen-capture-tile-report-a.json").performClick()
        // The preview shows the text that show stored for report-a.json; closing it leaves that
        // tile as the one the next action works on.
        compose.onNodeWithText("预览").performClick()
        compose.onNodeWithText("{\"gpu\":\"ok\"}").assertExists()
        compose.onNodeWithText("关闭").performClick()

        // Delete acts on the tile that was opened, after confirmation.
        compose.onNodeWithTag("obnofen-action-captures-delete").performClick()
        compose.onNodeWithText("删除“report-a.json”？").assertExists()
        // hasText matches the whole label here, so the enabled node labelled exactly with the
        // delete word is the dialog's confirm button and not the longer question text.
        compose.onNode(hasText("删除") and isEnabled()).performClick()
        compose.waitForIdle()
        // The deletion went through the repository, which now holds only the screenshot, and the
        // count label follows it.
        assertEquals(listOf("shot-1.png"), repository.artifacts.value.map { it.id.value })
        compose.onNodeWithTag("obnofen-captures-filter-count").assertTextEquals("全部 · 1 项")
    }

    @Test
    fun exportWritesTheChosenDocumentAndShowsAFailure() {
        // WinNsArtifactRepository reads the app's files directory, so a three-byte screenshot
        // written under captures becomes the only tile, tagged by its file name.
        val app = ApplicationProvider.getApplicationContext<Context>()
        File(app.filesDir, "captures").apply { mkdirs() }.resolve("shot.png").writeBytes(byteArrayOf(1, 2, 3))
        show(WinNsArtifactRepository(app))
        val chosen = File(app.cacheDir, "chosen.png")
        val tile = hasTestTag("obnofen-capture-tile-shot.png") and isEnabled()
        // Polls for up to five seconds until an enabled tile exists, and is called before each
        // click and before the final checks.
        val idle = { compose.waitUntil(5_000) { compose.onAllNodes(tile).fetchSemanticsNodes().isNotEmpty() } }
        // The picker's answer is the document itself; one that can't be opened shows in the error strip.
        for (destination in listOf(Uri.fromFile(chosen), Uri.parse("content://nowhere/shot.png"))) {
            idle()
            compose.onNode(tile).performClick()
            compose.onNodeWithText("导出").performClick()
            compose.waitForIdle()
            // The shadow holds the for-result launch made by the export button, and sending
            // RESULT_OK with the destination as data back to that intent plays the document
            // picker's answer.
            val activity = shadowOf(controller!!.get())
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(destination))
        }
        idle()
        // After both passes the chosen file holds exactly the source bytes 1, 2, 3, and text
        // containing the failing authority is on screen.
        assertArrayEquals(byteArrayOf(1, 2, 3), chosen.readBytes())
        compose.onNodeWithText("nowhere", substring = true).assertExists()
    }

    @Test
    fun feedbackIsReviewedRedactedAndSubmitted() {
        show()
        // Opens the feedback page and starts a draft; the first editable node is the description
        // field.
        compose.onNodeWithTag("captures-support-entry").performClick()
        compose.onNodeWithText("新建反馈").performClick()
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("启动黑屏 password: hunter2")
        compose.onAllNodesWithText("发送内容预览").onFirst().performClick()
        // The send preview already shows the password phrase replaced by the redaction marker, so
        // redaction is visible before submit and not only in what the port receives.
        compose.onNodeWithText("启动黑屏 [REDACTED]").assertExists()
        // The consent box lies below the fold in the 360dp-high landscape window, so it is
        // scrolled into view before the click.
        compose.onNodeWithTag("support-consent").performScrollTo().performClick()
        compose.onNodeWithTag("support-submit").performClick()
                compose.waitForIdle()

        // single() also fails unless exactly one submission reached the port. The receipt shows
        // the R-1 id the fake hands out, and the secret is absent from the sent description.
        val sent = support.submitted.single()
        compose.onNodeWithTag("support-receipt").assertTextEquals("已收到反馈，编号 R-1")
        assertTrue(sent.submissionAttempted)
        assertFalse(sent.description.contains("hunter2"))
        // The draft is gone once the receipt came back.
        assertEquals(null, support.saved)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun backAndPadBCloseTheDraftBeforeLeavingFeedback() {
        // Runs open-then-back twice, once through the activity's OnBackPressedDispatcher and once
        // as a gamepad B press sent to the support page node. Each back must close only the draft
        // editor and leave the feedback page showing its new-draft button.
        show()
        compose.onNodeWithTag("captures-support-entry").performClick()
        val systemBack = { controller!!.get().onBackPressedDispatcher.onBackPressed() }
        val padB = { compose.onNodeWithTag("support-page").performKeyInput { pressKey(Key.ButtonB) } }
        for (back in listOf(systemBack, padB)) {
            compose.onNodeWithText("新建反馈").performClick()
            // Confirms the editor is open before going back, so the later check shows the draft
            // was closed and not that it never opened.
            compose.onAllNodes(hasSetTextAction()).onFirst().assertExists()
            back()
            compose.waitForIdle()
            compose.onNodeWithText("新建反馈").assertExists()
        }
    }
}
