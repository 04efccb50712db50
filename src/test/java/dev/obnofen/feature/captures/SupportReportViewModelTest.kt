/*
 * Tests SupportReportViewModel against FakeSupportReportPort, sending SupportAction values through
 * onAction and flushing the main looper after each so both state and port have settled. The tests
 * cover several flows: the review-then-consent gate before submit, the delayed autosave of edits,
 * the draft that locks after a submit attempt, attachment limits, and discarding a draft the port
 * cannot prepare.
 */
package dev.obnofen.feature.captures

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.obnofen.core.domain.SupportDraftRecovery
import java.io.IOException
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Feedback rules: review and consent before submit, the locked draft, attachment limits, autosave, recovery. */
@RunWith(AndroidJUnit4::class)
class SupportReportViewModelTest {
    private val port = FakeSupportReportPort()
    private val vm = SupportReportViewModel(port)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun act(action: SupportAction) { vm.onAction(action); idle() }
    /**
     * Edits with category GRAPHICS and an empty third field; the port sees the text only once
     * autosave runs.
     */
    private fun write(text: String) = act(SupportAction.Edit("GRAPHICS", text, ""))

    @Test
    fun submitNeedsAFreshReviewAndConsentAndEditsAreSavedOnce() {
        act(SupportAction.Create)
        write("画面")
        write("画面闪烁")
        // Two quick edits save nothing yet. Advancing the looper clock by 300 ms runs the pending
        // autosave once, with the later text.
        assertNull(port.saved)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals("画面闪烁", port.saved?.description)

        // Submit before Review, and Submit after Review without consent, both send nothing.
        act(SupportAction.Submit)
        act(SupportAction.Review)
        act(SupportAction.Submit)
        assertTrue(port.submitted.isEmpty())
        act(SupportAction.ToggleConsent)
        // Consent was given, yet editing again clears both review and consent, so the new text
        // needs a fresh review.
        act(SupportAction.EditAgain)
        write("画面闪烁，切换全屏后出现")
        assertFalse(vm.state.value.reviewed || vm.state.value.consent)

        act(SupportAction.Review)
        act(SupportAction.ToggleConsent)
        act(SupportAction.Submit)
        assertEquals("画面闪烁，切换全屏后出现", port.submitted.single().description)
        // A successful submit yields receipt R-1 and clears the draft.
        assertEquals("R-1", vm.state.value.receipt?.id)
        assertNull(vm.state.value.draft)
    }

    @Test
    fun failedSubmitKeepsTheLockedDraftForAnIdenticalRetry() {
        act(SupportAction.Create)
        write("无法启动")
        act(SupportAction.Review)
        act(SupportAction.ToggleConsent)
        // With submitFailure set, the port's submit throws. Its message becomes the state error,
        // and the draft is marked attempted both in memory and as saved.
        port.submitFailure = IOException("网络中断")
        act(SupportAction.Submit)
        assertEquals("网络中断", vm.state.value.error)
        assertTrue(vm.state.value.draft!!.submissionAttempted)
        assertTrue(port.saved!!.submissionAttempted)
        // The reviewed text can no longer change.
        act(SupportAction.EditAgain)
        write("别的内容")
        assertEquals("无法启动", vm.state.value.draft?.description)

        port.submitFailure = null
        act(SupportAction.Submit)
        // The fake records failed submits too, so this compares the failed attempt with the retry
        // and requires them to be equal.
        assertEquals(port.submitted[0], port.submitted[1])
    }

    @Test
    fun atMostTwoScreenshotsAndOneDiagnostic() {
        act(SupportAction.Create)
        write("输入延迟")
        // Each round opens the chooser, picks a file and adds it. After two screenshots the
        // chooser no longer opens, and the second AddDiagnostic adds nothing.
        repeat(2) {
            act(SupportAction.ChooseScreenshot)
            assertTrue(vm.state.value.choosingScreenshot)
            act(SupportAction.SelectScreenshot("shot.png"))
            act(SupportAction.AddScreenshot)
        }
        act(SupportAction.ChooseScreenshot)
        assertFalse(vm.state.value.choosingScreenshot)
        act(SupportAction.AddDiagnostic)
        act(SupportAction.AddDiagnostic)
        assertEquals(listOf("SCREENSHOT", "SCREENSHOT", "DIAGNOSTIC"), vm.state.value.draft!!.attachments.map { it.kind })
        // Dropping the runtime context drops the diagnostic summary with it.
        act(SupportAction.RemoveRuntimeContext)
        assertEquals(2, vm.state.value.draft!!.attachments.size)
    }

    @Test
    fun anUnreadableDraftIsOfferedForDiscard() {
        // prepareFailure makes Create fail with this message. recovery is the port's record of the
        // unreadable draft, which RecoverDraft offers and ConfirmRecovery discards from both port
        // and state.
        port.prepareFailure = IllegalStateException("草稿无法解密")
        port.recovery = SupportDraftRecovery("u1", "abc")
        act(SupportAction.Create)
        assertEquals("草稿无法解密", vm.state.value.error)
        act(SupportAction.RecoverDraft)
        act(SupportAction.ConfirmRecovery)
        assertNull(port.recovery)
        assertNull(vm.state.value.recovery)
        port.prepareFailure = null
        act(SupportAction.Create)
        // With the failure cleared, Create yields a fresh draft with an empty description.
        assertEquals("", vm.state.value.draft?.description)
    }
}
