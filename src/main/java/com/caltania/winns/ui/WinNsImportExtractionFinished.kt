/*
 * Closes out an archive extraction for the import screen. It first clears the extracting flag and
 * the extractor handle. After that it either passes a recognised game candidate to
 * resolveCandidateAndProfiles, falls back to browsing the destination folder, or reports the error
 * stored in the shared extraction progress state.
 */
package com.caltania.winns.ui

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caltania.winns.archive.ExtractionProgress
import dev.obnofen.core.domain.HandheldGameFolderScanner
import dev.obnofen.core.domain.catalog.CatalogRepository
import dev.obnofen.core.domain.catalog.CatalogRunProfileRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope

// Runs once an archive extraction ends: on success the extracted folder is scanned for a game,
// on failure the extraction error is logged and shown.
internal fun finishExtraction(
    success: Boolean,
    context: Context,
    destFolder: File,
    catalogEntries: List<Any?>,
    isExtracting: MutableState<Boolean>,
    activeExtractor: MutableState<Any?>,
    existingDosPaths: MutableState<Set<String>>,
    scope: CoroutineScope,
    activeCandidate: MutableState<Any?>,
    selectedCatalogEntry: MutableState<Any?>,
    isResolvingOnline: MutableState<Boolean>,
    catalogRepository: CatalogRepository,
    runProfileRepo: CatalogRunProfileRepository,
    availableProfiles: MutableState<Any?>,
    selectedProfileId: MutableState<Any?>,
    currentPath: MutableState<String?>,
    extractionProgress: MutableState<ExtractionProgress?>
) {

    // Both fields are cleared before branching, on success and failure alike, so the UI leaves its
    // extracting state whatever follows.
    isExtracting.value = false; activeExtractor.value = null
    // On failure nothing is shown unless the progress state holds an error; that error is then
    // logged with its stack trace and shown in a long toast.
    if (success) {
        // The scan reads the current snapshot of existing DOS paths together with the catalog
        // entries; a null result means no game was recognised.
        Toast.makeText(context, "解压完成！正在自动识别游戏...", Toast.LENGTH_SHORT).show(); val candidate = HandheldGameFolderScanner.scanCandidate(folder = destFolder,catalogEntries = catalogEntries,existingDosPaths = existingDosPaths.value)
        // With no candidate, the browser path moves to the destination folder so the user can pick
        // from it by hand.
        if (candidate != null) resolveCandidateAndProfiles(scope, activeCandidate, selectedCatalogEntry, isResolvingOnline, catalogRepository, runProfileRepo, availableProfiles, selectedProfileId, candidate)
        else currentPath.value = destFolder.absolutePath
    } else { if (extractionProgress.value?.error != null) { Log.e("WinNS_Import", "Extraction failed: ${extractionProgress.value?.error?.message}", extractionProgress.value?.error); Toast.makeText(context, "解压失败: ${extractionProgress.value?.error?.localizedMessage}", Toast.LENGTH_LONG).show() }
    }
}
