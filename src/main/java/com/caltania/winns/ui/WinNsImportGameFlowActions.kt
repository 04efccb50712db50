/*
 * Handles the import screen's callbacks by reading and writing the Compose MutableState holders
 * the caller passes in, so all shared state lives in those holders rather than in fields of the
 * object. A picked Uri is first turned into a local path. A folder that holds a main executable is
 * scanned into a candidate, which goes to resolveCandidateAndProfiles. A plain file goes to
 * onFileSelected. The other callbacks start or cancel extraction, move through folders, confirm an
 * import, or pick a catalog entry, which reloads run profiles in a coroutine on the given scope.
 */
package com.caltania.winns.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caltania.core.FileUtils
import com.caltania.winns.archive.ExtractionProgress
import com.caltania.winns.archive.HandheldArchiveExtractor
import dev.obnofen.core.domain.GameLibraryPort
import dev.obnofen.core.domain.HandheldArchiveGroup
import dev.obnofen.core.domain.HandheldGameFolderScanner
import dev.obnofen.core.domain.ScannedGameCandidate
import dev.obnofen.core.domain.catalog.CatalogGameEntry
import dev.obnofen.core.domain.catalog.CatalogRepository
import dev.obnofen.core.domain.catalog.CatalogRunProfile
import dev.obnofen.core.domain.catalog.CatalogRunProfileRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File

internal object WinNsImportGameFlowActions {

    // Turns a picked Uri into a real file path: FileUtils first, then "root:relative"
    // segments of tree/document Uris, then the content resolver's _data column, then the raw path.
    private fun resolvePathFromUri(context: Context, uri: Uri): String? {
        // The FileUtils result is used only if that file exists, so a path that points nowhere
        // falls through to the segment parsing below.
        val fromUtils = FileUtils.getFilePathFromUri(uri)
        if (fromUtils != null && File(fromUtils).exists()) {
            return fromUtils
        }
        val fullPath = uri.path ?: ""
        // listOfNotNull drops only a null lastPathSegment, so the first match found in
        // lastPathSegment wins over the others. For example, if the path is
        // "/tree/primary:Games/Foo", the "tree/" candidate becomes "primary:Games" and resolves
        // under external storage as "Games".
        val candidateSegments = listOfNotNull(
            uri.lastPathSegment,
            fullPath.substringAfterLast('/'),
            fullPath.substringAfter("tree/").substringBefore('/'),
            fullPath.substringAfter("document/").substringBefore('/')
        )
        for (seg in candidateSegments) {
            // A segment can still carry a tree/ or document/ prefix, so both are stripped before
            // looking for the root separator.
            val clean = seg.removePrefix("tree/").removePrefix("document/")
            val colonIdx = clean.indexOf(':')
            // Segments without a colon are skipped. Only the first colon splits, so
            // "ABCD-1234:a:b" gives root "ABCD-1234" and relative path "a:b".
            if (colonIdx != -1) {
                val root = clean.substring(0, colonIdx).trim()
                val rel = clean.substring(colonIdx + 1).trimStart('/')
                // The "primary" root, in any case, maps to the device's external storage
                // directory. Any other root is looked up as a volume mounted under
                // /storage/<root>.
                val resolved = if (root.equals("primary", ignoreCase = true)) {
                    File(Environment.getExternalStorageDirectory(), rel)
                } else {
                    File("/storage/$root", rel)
                }
                if (resolved.exists()) {
                    return resolved.absolutePath
                }
            }
        }
        // runCatching swallows any exception from the provider query, so a provider that refuses
        // the query just falls through to the next step. The return inside use leaves
        // resolvePathFromUri directly, and use still closes the cursor.
        runCatching {
            context.contentResolver.query(uri, arrayOf("_data"), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndex("_data")
                    if (columnIndex != -1) {
                        val string = cursor.getString(columnIndex)
                        if (!string.isNullOrBlank() && File(string).exists()) {
                            return string
                        }
                    }
                }
            }
        }
        // This is the last resort for Uris whose path is already a filesystem path. If it does not
        // exist either, null tells the caller that resolution failed.
        val direct = File(uri.path ?: "")
        if (direct.exists()) {
            return direct.absolutePath
        }
        return null
    }

    /**
     * A null uri, as when the picker is dismissed, does nothing. Otherwise the method asks for
     * persistent read access before resolving, so the grant is in place before anything reads the
     * path.
     */
    internal fun onUriPicked(
        context: Context,
        catalogEntries: List<CatalogGameEntry>,
        currentPath: MutableState<String>,
        existingDosPaths: MutableState<Set<String>>,
        scope: CoroutineScope,
        activeCandidate: MutableState<ScannedGameCandidate?>,
        selectedCatalogEntry: MutableState<CatalogGameEntry?>,
        isResolvingOnline: MutableState<Boolean>,
        catalogRepository: CatalogRepository?,
        runProfileRepo: CatalogRunProfileRepository,
        availableProfiles: MutableState<List<CatalogRunProfile>>,
        selectedProfileId: MutableState<String?>,
        storageRoot: String,
        archiveGroups: List<HandheldArchiveGroup>,
        activeArchiveForStrategy: MutableState<HandheldArchiveGroup?>,
        uri: Uri?
    ) {
        if (uri != null) {
            try {
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (e: SecurityException) {
                // Persisting the permission is optional; go on without it.
            }
            val resolvedPath = resolvePathFromUri(context, uri)
            if (resolvedPath != null && File(resolvedPath).exists()) {
                val pickedFile = File(resolvedPath)
                // A folder becomes the current path. It is scanned only if it holds a main
                // executable, and profiles are resolved only if scanCandidate returns a candidate.
                // Otherwise the browser just shows the folder, with no message.
                if (pickedFile.isDirectory) {
                    currentPath.value = pickedFile.absolutePath
                    val mainExe = HandheldGameFolderScanner.findMainExeInFolder(pickedFile)
                    if (mainExe != null) {
                        val candidate = HandheldGameFolderScanner.scanCandidate(
                            pickedFile, catalogEntries, existingDosPaths.value
                        )
                        if (candidate != null) {
                            resolveCandidateAndProfiles(
                                scope, activeCandidate, selectedCatalogEntry, isResolvingOnline,
                                catalogRepository, runProfileRepo, availableProfiles, selectedProfileId,
                                candidate
                            )
                        }
                    }
                } else {
                    // For a file, the browser moves to the file's parent folder, or stays put if
                    // there is none, before handing the absolute path to onFileSelected.
                    currentPath.value = pickedFile.parent ?: currentPath.value
                    onFileSelected(
                        storageRoot, archiveGroups, context, catalogEntries, currentPath,
                        activeArchiveForStrategy, existingDosPaths, scope, activeCandidate,
                        selectedCatalogEntry, isResolvingOnline, catalogRepository, runProfileRepo,
                        availableProfiles, selectedProfileId, pickedFile.absolutePath
                    )
                }
            } else {
                // This toast is the only feedback when no path could be resolved, and no state is
                // changed.
                Toast.makeText(
                    context,
                    "\u5df2\u901a\u8fc7\u7cfb\u7edf\u9009\u62e9\u5668\u9009\u62e9\uff0c\u8bf7\u786e\u8ba4\u5177\u5907\u8bfb\u53d6\u6743\u9650",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    // Back closes the innermost open state first, then walks up the folder tree, then leaves.
    private fun onBackAction(
        storageRoot: String,
        onBack: () -> Unit,
        isExtracting: MutableState<Boolean>,
        activeExtractor: MutableState<HandheldArchiveExtractor?>,
        activeArchiveForStrategy: MutableState<HandheldArchiveGroup?>,
        isSearchingCatalog: MutableState<Boolean>,
        activeCandidate: MutableState<ScannedGameCandidate?>,
        currentPath: MutableState<String>
    ) {
        if (isExtracting.value) {
            activeExtractor.value?.cancel()
            isExtracting.value = false
        } else if (activeArchiveForStrategy.value != null) {
            activeArchiveForStrategy.value = null
        } else if (isSearchingCatalog.value) {
            isSearchingCatalog.value = false
        } else if (activeCandidate.value != null) {
            activeCandidate.value = null
        } else if (canNavigateUp(currentPath.value)) {
            // A path with no parent falls back to storageRoot instead of becoming null.
            currentPath.value = File(currentPath.value).parent ?: storageRoot
        } else {
            onBack()
        }
    }

    // Selection callback that intentionally does nothing.
    private fun onSelectionIgnored(unused: String, index: Int) {
    }

    /**
     * Repeats the last two steps of the back chain. canNavigateUp decides whether to go to the
     * parent folder or leave through onBack.
     */
    internal fun navigateUpOrBack(storageRoot: String, onBack: () -> Unit, currentPath: MutableState<String>) {
        if (canNavigateUp(currentPath.value)) {
            currentPath.value = File(currentPath.value).parent ?: storageRoot
        } else {
            onBack()
        }
    }

    /**
     * From the initial folder this jumps to storageRoot, and from anywhere else it jumps to the
     * initial folder. The test compares absolute path strings exactly.
     */
    internal fun toggleInitialDir(initialWinnsDir: File, storageRoot: String, currentPath: MutableState<String>) {
        currentPath.value =
            if (currentPath.value == initialWinnsDir.absolutePath) storageRoot else initialWinnsDir.absolutePath
    }

    private fun onNavigateTo(currentPath: MutableState<String>, target: String) {
        currentPath.value = target
    }

    /**
     * Forwards every argument to startExtraction unchanged, moving strategyGroup and
     * useRollingDelete to the end of the list.
     */
    internal fun startStrategyExtraction(
        strategyGroup: HandheldArchiveGroup,
        scope: CoroutineScope,
        currentPath: MutableState<String>,
        isRollingExtraction: MutableState<Boolean>,
        isExtracting: MutableState<Boolean>,
        activeArchiveForStrategy: MutableState<HandheldArchiveGroup?>,
        context: Context,
        extractionProgress: MutableState<ExtractionProgress?>,
        activeExtractor: MutableState<HandheldArchiveExtractor?>,
        catalogEntries: List<CatalogGameEntry>,
        existingDosPaths: MutableState<Set<String>>,
        activeCandidate: MutableState<ScannedGameCandidate?>,
        selectedCatalogEntry: MutableState<CatalogGameEntry?>,
        isResolvingOnline: MutableState<Boolean>,
        catalogRepository: CatalogRepository?,
        runProfileRepo: CatalogRunProfileRepository,
        availableProfiles: MutableState<List<CatalogRunProfile>>,
        selectedProfileId: MutableState<String?>,
        useRollingDelete: Boolean
    ) {
        startExtraction(
            scope, currentPath, isRollingExtraction, isExtracting, activeArchiveForStrategy, context,
            extractionProgress, activeExtractor, catalogEntries, existingDosPaths, activeCandidate,
            selectedCatalogEntry, isResolvingOnline, catalogRepository, runProfileRepo,
            availableProfiles, selectedProfileId, strategyGroup, useRollingDelete
        )
    }

    /**
     * Sets the flag to false right after asking the extractor to cancel, without waiting for it to
     * stop. If no extractor is set, only the flag and the toast change.
     */
    internal fun cancelExtraction(
        context: Context,
        activeExtractor: MutableState<HandheldArchiveExtractor?>,
        isExtracting: MutableState<Boolean>
    ) {
        activeExtractor.value?.cancel()
        isExtracting.value = false
        Toast.makeText(context, "\u5df2\u53d6\u6d88\u89e3\u538b", Toast.LENGTH_SHORT).show()
    }

    private fun onProfileSelected(selectedProfileId: MutableState<String?>, it: CatalogRunProfile) {
        selectedProfileId.value = it.profileId
    }

    /**
     * Calls back only when both the selected entry and its gameId are non-null. Otherwise the tap
     * does nothing.
     */
    internal fun onViewDetail(onViewGameDetail: (String) -> Unit, selectedCatalogEntry: MutableState<CatalogGameEntry?>) {
        val entry = selectedCatalogEntry.value
        if (entry != null) {
            val gameId = entry.gameId
            if (gameId != null) {
                onViewGameDetail(gameId)
            }
        }
    }

    /**
     * Reads selectedCatalogEntry.value at the moment of the call, so the import uses the entry
     * selected when the user confirms.
     */
    internal fun onImportConfirmed(
        candidate: ScannedGameCandidate,
        chosenProfile: CatalogRunProfile?,
        selectedCatalogEntry: MutableState<CatalogGameEntry?>,
        scope: CoroutineScope,
        isImporting: MutableState<Boolean>,
        context: Context,
        catalogRepository: CatalogRepository?,
        gameLibrary: GameLibraryPort,
        onImportComplete: () -> Unit,
        activeCandidate: MutableState<ScannedGameCandidate?>
    ) {
        executeImport(
            scope, isImporting, context, catalogRepository, gameLibrary, onImportComplete,
            activeCandidate, candidate, selectedCatalogEntry.value, chosenProfile
        )
    }

    /**
     * The selection and the closing of the search happen at once, and the profiles arrive later
     * from the coroutine. Until then, availableProfiles still holds the previous entry's list.
     */
    internal fun onCatalogEntryPicked(
        scope: CoroutineScope,
        selectedCatalogEntry: MutableState<CatalogGameEntry?>,
        isSearchingCatalog: MutableState<Boolean>,
        runProfileRepo: CatalogRunProfileRepository,
        availableProfiles: MutableState<List<CatalogRunProfile>>,
        selectedProfileId: MutableState<String?>,
        it: CatalogGameEntry
    ) {
        selectedCatalogEntry.value = it
        isSearchingCatalog.value = false
        // Reload the run profiles for the newly chosen catalog entry.
        scope.launch {
            // An entry with no gameId yields an empty list, which clears selectedProfileId.
            // Otherwise the first profile is preselected, so [A, B] selects A.
            val profiles = it.gameId?.let { gameId -> runProfileRepo.getRunProfiles(gameId) }.orEmpty()
            availableProfiles.value = profiles
            selectedProfileId.value = profiles.firstOrNull()?.profileId
        }
    }
}
