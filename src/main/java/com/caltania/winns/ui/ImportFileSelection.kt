/*
 * Handles entries picked in the import file browser and extracts archive groups, writing every
 * outcome into Compose MutableState holders that the caller passes in. onFileSelected sorts a pick
 * into one of four cases: moving up a folder, checking an archive, scanning a folder or scanning
 * an executable. startExtraction takes an archive group, clears the pending-archive state,
 * extracts off the main thread, then rescans the output folder. Whenever a game candidate is
 * found, both functions hand it to resolveCandidateAndProfiles, which shares the candidate,
 * catalog-entry, online-resolving and profile state.
 */
package com.caltania.winns.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caltania.winns.archive.ExtractionProgress
import com.caltania.winns.archive.ExtractionStrategy
import com.caltania.winns.archive.HandheldArchiveExtractor
import dev.obnofen.core.domain.ArchiveValidationResult
import dev.obnofen.core.domain.HandheldArchiveDetector
import dev.obnofen.core.domain.HandheldArchiveGroup
import dev.obnofen.core.domain.HandheldGameFolderScanner
import dev.obnofen.core.domain.ScannedGameCandidate
import dev.obnofen.core.domain.catalog.CatalogGameEntry
import dev.obnofen.core.domain.catalog.CatalogRepository
import dev.obnofen.core.domain.catalog.CatalogRunProfile
import dev.obnofen.core.domain.catalog.CatalogRunProfileRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Reacts to a picked entry: "nav:up" goes to the parent folder, "archive:<path>" selects an
// archive group after validating its volumes, folders are scanned for a game or opened, and
// executables are scanned directly.
internal fun onFileSelected(
    storageRoot: String,
    archiveGroups: List<HandheldArchiveGroup>,
    context: Context,
    catalogEntries: List<CatalogGameEntry>,
    currentPathDelegate: MutableState<String>,
    activeArchiveForStrategyDelegate: MutableState<HandheldArchiveGroup?>,
    existingDosPathsDelegate: MutableState<Set<String>>,
    scope: CoroutineScope,
    activeCandidateDelegate: MutableState<ScannedGameCandidate?>,
    selectedCatalogEntryDelegate: MutableState<CatalogGameEntry?>,
    isResolvingOnlineDelegate: MutableState<Boolean>,
    catalogRepository: CatalogRepository?,
    runProfileRepo: CatalogRunProfileRepository,
    availableProfilesDelegate: MutableState<List<CatalogRunProfile>>,
    selectedProfileIdDelegate: MutableState<String?>,
    absPath: String
) {
    // The up entry is a sentinel value, not a real path. Nothing happens unless canNavigateUp
    // allows the move.
    if (absPath == "nav:up") {
        if (canNavigateUp(currentPathDelegate.value)) {
            val curr = File(currentPathDelegate.value)
            // File.parent is null at a filesystem root, so storageRoot is the fallback. A real
            // parent is used as is: "/storage/emulated/0/Games" becomes "/storage/emulated/0".
            currentPathDelegate.value = curr.parent ?: storageRoot
        }
        return
    }

    if (absPath.startsWith("archive:")) {
        val actualPath = absPath.removePrefix("archive:")
        // The group is matched on its main file's absolute path. If no group matches, the pick is
        // silently dropped by the return below.
        val group = archiveGroups.find { it.mainFile.absolutePath == actualPath }
        if (group != null) {
            // Only a Valid result stores the group. The other two results show a long toast and
            // change no state.
            when (val validation = HandheldArchiveDetector.validateArchiveGroup(group)) {
                is ArchiveValidationResult.Valid -> {
                    activeArchiveForStrategyDelegate.value = group
                }
                is ArchiveValidationResult.MissingVolumes -> {
                    // Each missing volume index gets its own label, joined with ", ". For example,
                    // indices [2, 3] produce two labels in the toast.
                    val missingList = validation.missingIndices.joinToString(", ") { "第${it}卷" }
                    Toast.makeText(context, "分卷压缩包不完整！缺少：$missingList", Toast.LENGTH_LONG).show()
                }
                is ArchiveValidationResult.CorruptEmptyFile -> {
                    Toast.makeText(context, "压缩包文件损坏（大小为 0 字节），请重新下载", Toast.LENGTH_LONG).show()
                }
            }
        }
        return
    }

    val file = File(absPath)
    // A folder is scanned only when it contains a main executable. If either findMainExeInFolder
    // or scanCandidate returns null, control falls through and the folder is opened instead.
    if (file.isDirectory) {
        val mainExe = HandheldGameFolderScanner.findMainExeInFolder(file)
        if (mainExe != null) {
            val candidate = HandheldGameFolderScanner.scanCandidate(
                target = file,
                catalogEntries = catalogEntries,
                existingDosPaths = existingDosPathsDelegate.value
            )
            if (candidate != null) {
                resolveCandidateAndProfiles(
                    scope, activeCandidateDelegate, selectedCatalogEntryDelegate, isResolvingOnlineDelegate,
                    catalogRepository, runProfileRepo, availableProfilesDelegate, selectedProfileIdDelegate,
                    candidate
                )
                // This return keeps a recognized game folder from also becoming the current
                // browsing path.
                return
            }
        }
        // No recognizable game in this folder: open it instead
        currentPathDelegate.value = file.absolutePath
    } else if (file.extension.equals("exe", ignoreCase = true)) {
        val candidate = HandheldGameFolderScanner.scanCandidate(
            target = file,
            catalogEntries = catalogEntries,
            existingDosPaths = existingDosPathsDelegate.value
        )
        if (candidate != null) {
            resolveCandidateAndProfiles(
                scope, activeCandidateDelegate, selectedCatalogEntryDelegate, isResolvingOnlineDelegate,
                catalogRepository, runProfileRepo, availableProfilesDelegate, selectedProfileIdDelegate,
                candidate
            )
        }
    }
}

// Extracts the archive group next to its main file on the IO dispatcher, publishing progress
// and the final result on the main dispatcher.
internal fun startExtraction(
    scope: CoroutineScope,
    currentPathDelegate: MutableState<String>,
    isRollingExtractionDelegate: MutableState<Boolean>,
    isExtractingDelegate: MutableState<Boolean>,
    activeArchiveForStrategyDelegate: MutableState<HandheldArchiveGroup?>,
    context: Context,
    extractionProgressDelegate: MutableState<ExtractionProgress?>,
    activeExtractorDelegate: MutableState<HandheldArchiveExtractor?>,
    catalogEntries: List<CatalogGameEntry>,
    existingDosPathsDelegate: MutableState<Set<String>>,
    activeCandidateDelegate: MutableState<ScannedGameCandidate?>,
    selectedCatalogEntryDelegate: MutableState<CatalogGameEntry?>,
    isResolvingOnlineDelegate: MutableState<Boolean>,
    catalogRepository: CatalogRepository?,
    runProfileRepo: CatalogRunProfileRepository,
    availableProfilesDelegate: MutableState<List<CatalogRunProfile>>,
    selectedProfileIdDelegate: MutableState<String?>,
    currentGroup: HandheldArchiveGroup,
    useRollingDelete: Boolean
) {
    // The output goes into a sibling folder named after baseName, placed beside the main file. The
    // current browsing path is used only when the main file has no parent.
    val targetExtractDir = File(currentGroup.mainFile.parentFile ?: File(currentPathDelegate.value), currentGroup.baseName)
    isRollingExtractionDelegate.value = useRollingDelete
    isExtractingDelegate.value = true
    // These flags are set on the calling thread before the coroutine starts, so the state shows an
    // extraction in progress right away rather than after the IO dispatch.
    activeArchiveForStrategyDelegate.value = null

    scope.launch(Dispatchers.IO) {
        val strategy = if (useRollingDelete) ExtractionStrategy.ROLLING_DELETE else ExtractionStrategy.PRESERVE_ALL
        val extractor = HandheldArchiveExtractor(
            group = currentGroup,
            targetDir = targetExtractDir,
            strategy = strategy,
            context = context
        ) { progress ->
            scope.launch(Dispatchers.Main) {
                extractionProgressDelegate.value = progress
            }
        }
        // This write happens on the IO thread, so other code can reach the running extractor. It
        // is cleared again on Main once extract returns.
        activeExtractorDelegate.value = extractor

        // extract blocks this IO coroutine and returns only a success flag.
        val success = extractor.extract()

        // The state resets and the Toast run on Main, because Toast.makeText needs a thread with a
        // Looper.
        withContext(Dispatchers.Main) {
            isExtractingDelegate.value = false
            activeExtractorDelegate.value = null
            extractionProgressDelegate.value = null
            if (success) {
                // After a successful extraction the new folder is rescanned. A found game goes to
                // profile resolution; otherwise the browser opens the folder so the user can pick
                // an entry by hand.
                val candidate = HandheldGameFolderScanner.scanCandidate(
                    target = targetExtractDir,
                    catalogEntries = catalogEntries,
                    existingDosPaths = existingDosPathsDelegate.value
                )
                if (candidate != null) {
                    resolveCandidateAndProfiles(
                        scope, activeCandidateDelegate, selectedCatalogEntryDelegate, isResolvingOnlineDelegate,
                        catalogRepository, runProfileRepo, availableProfilesDelegate, selectedProfileIdDelegate,
                        candidate
                    )
                } else {
                    currentPathDelegate.value = targetExtractDir.absolutePath
                }
            } else {
                // On failure the current path stays unchanged and only a long toast is shown.
                Toast.makeText(context, "解压失败", Toast.LENGTH_LONG).show()
            }
        }
    }
}
