/*
 * Tests CapturesViewModel directly over the fake repository and a collector that returns a fixed
 * JSON body. Each action goes through onAction and is followed by a flush of Robolectric's main
 * looper, so work the view model launched has finished before any assertion. State is read from
 * vm.state, and one-shot requests to the host are read from vm.effects.
 */
package dev.obnofen.feature.captures

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.obnofen.core.domain.CollectDiagnosticReportUseCase
import dev.obnofen.core.domain.DeleteArtifactUseCase
import dev.obnofen.core.domain.DiagnosticReportCollector
import dev.obnofen.core.domain.ExportArtifactUseCase
import dev.obnofen.core.domain.ObserveArtifactsUseCase
import dev.obnofen.core.domain.ReadArtifactPreviewUseCase
import dev.obnofen.core.domain.RefreshArtifactsUseCase
import dev.obnofen.core.model.ArtifactId
import dev.obnofen.core.model.ArtifactKind
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Album rules: selection under filters, one operation at a time, preview and report errors. */
@RunWith(AndroidJUnit4::class)
class CapturesViewModelTest {
    private val repository = FakeArtifactRepository(artifact("shot-1.png"), artifact("report-a.json", ArtifactKind.DIAGNOSTIC_REPORT))
    private val collector = object : DiagnosticReportCollector { override suspend fun collect() = "{\"device\":\"test\"}" }
    /**
     * Building the view model starts its observation of the repository; the first idle lets the
     * initial two-item list arrive before a test begins.
     */
    private val vm = CapturesViewModel(
        ObserveArtifactsUseCase(repository),
        RefreshArtifactsUseCase(repository),
        DeleteArtifactUseCase(repository),
        ExportArtifactUseCase(repository),
        CollectDiagnosticReportUseCase(collector, repository),
        ReadArtifactPreviewUseCase(repository),
    ).also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Every action is followed by a looper flush, so assertions see settled state.
     */
    private fun act(action: CapturesUiAction) { vm.onAction(action); idle() }
    /**
     * single fails the test when the name is missing or appears twice in the current items.
     */
    private fun item(name: String) = vm.state.value.items.single { it.id.value == name }

    @Test
    fun selectionFollowsTheFilterAndTheSource() {
        act(CapturesUiAction.ArtifactFocused(ArtifactId("report-a.json")))
        // The screenshots filter hides the focused report, so selection moves to the first visible
        // item, and it stays there when the filter widens back to all.
        act(CapturesUiAction.FilterSelected(CapturesFilter.SCREENSHOTS))
        assertEquals("shot-1.png", vm.state.value.selectedArtifactId?.value)
        act(CapturesUiAction.FilterSelected(CapturesFilter.ALL))
        assertEquals("shot-1.png", vm.state.value.selectedArtifactId?.value)
        // Focus moves are ignored behind an open dialog.
        act(CapturesUiAction.DetailsRequested(item("shot-1.png")))
        act(CapturesUiAction.ArtifactFocused(ArtifactId("report-a.json")))
        assertEquals("shot-1.png", vm.state.value.selectedArtifactId?.value)
        // When the selected capture disappears, the first visible one is selected.
        repository.artifacts.value = repository.artifacts.value.drop(1)
        idle()
        assertEquals("report-a.json", vm.state.value.selectedArtifactId?.value)
    }

    @Test
    fun exportHoldsTheOperationUntilADestinationIsChosen() {
        act(CapturesUiAction.ExportRequested(item("shot-1.png")))
        // The request emits an effect asking the host for a destination, carrying the file name
        // and the png MIME type.
        assertEquals(CapturesUiEffect.ChooseExportDestination("shot-1.png", "image/png"), runBlocking { vm.effects.first() })
        // Nothing else starts meanwhile.
        act(CapturesUiAction.DeleteRequested(item("report-a.json")))
        // A delete request made while the export waits leaves no pending delete.
        assertNull(vm.state.value.pendingDelete)
        act(CapturesUiAction.ExportDestinationSelected("content://docs/shot-1.png"))
        // The fake records each export as a name-to-URI pair; the chosen destination completes the
        // export and clears the in-progress flag.
        assertEquals(listOf("shot-1.png" to "content://docs/shot-1.png"), repository.exported)
        assertFalse(vm.state.value.operationInProgress)
        // A cancelled picker also frees the album.
        act(CapturesUiAction.ExportRequested(item("report-a.json")))
        act(CapturesUiAction.ExportDestinationCancelled)
        assertFalse(vm.state.value.operationInProgress)
        // Cancelling records no export, so the count stays at one.
        assertEquals(1, repository.exported.size)
    }

    @Test
    fun previewWithoutTextShowsAnErrorAndReportsAreGenerated() {
        // The fake report has no preview text. Its preview fails with an error message, leaves
        // preview null and releases the operation.
        act(CapturesUiAction.PreviewRequested(item("report-a.json")))
        assertEquals("Preview is unavailable for this artifact type", vm.state.value.error)
        assertNull(vm.state.value.preview)
        assertFalse(vm.state.value.operationInProgress)

        act(CapturesUiAction.GenerateDiagnosticReport)
        // The generated report goes through the collector and the repository and is read as the
        // last item; its preview returns the collector's JSON.
        val report = vm.state.value.items.last()
        assertEquals(ArtifactKind.DIAGNOSTIC_REPORT, report.kind)
        act(CapturesUiAction.PreviewRequested(report))
        assertEquals("{\"device\":\"test\"}", vm.state.value.preview?.content)
    }
}
