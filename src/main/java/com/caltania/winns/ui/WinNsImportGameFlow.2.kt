/*
 * Holds the remembered UI state of a game import flow and lists the contents of the folder being
 * browsed. Each value lives in remember, so it survives recomposition but resets when the
 * composable leaves the composition. The listing is keyed on currentPath, so it is rebuilt only
 * when the browsed folder changes.
 */
package com.caltania.winns.ui

import android.os.Environment
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.caltania.winns.archive.ExtractionProgress
import com.caltania.winns.archive.HandheldArchiveExtractor
import dev.obnofen.core.domain.HandheldArchiveGroup
import dev.obnofen.core.domain.ScannedGameCandidate
import dev.obnofen.core.domain.catalog.CatalogGameEntry
import java.io.File

@Composable
fun WinNsImportGameFlow(
    workspaceRoot: File,
    profiles: List<GameProfile>,
    onProfilesChanged: (List<GameProfile>) -> Unit,
    onLaunchImportedGame: (GameProfile, File) -> Unit,
    onBack: () -> Unit,
) {
    var activeCandidate by remember { mutableStateOf<ScannedGameCandidate?>(null) }

    var selectedCatalogEntry by remember { mutableStateOf<CatalogGameEntry?>(null) }

    var availableProfiles by remember { mutableStateOf<List<SharedGameProfile>>(emptyList()) }

    var selectedProfileId by remember { mutableStateOf<String?>(null) }

    var isSearchingCatalog by remember { mutableStateOf(false) }

    var isResolvingOnline by remember { mutableStateOf(false) }

    var isImporting by remember { mutableStateOf(false) }

    var detectedArchiveGroups by remember { mutableStateOf<List<HandheldArchiveGroup>>(emptyList()) }

    // Holds a single archive group, separate from the full detectedArchiveGroups list.
    var activeArchiveForStrategy by remember { mutableStateOf<HandheldArchiveGroup?>(null) }

    var isExtracting by remember { mutableStateOf(false) }

    var extractionProgress by remember { mutableStateOf<ExtractionProgress?>(null) }

    var activeExtractor by remember { mutableStateOf<HandheldArchiveExtractor?>(null) }

    var isRollingExtraction by remember { mutableStateOf(false) }

    var existingDosPaths by remember { mutableStateOf<Set<String>>(emptySet()) }

    // If getExternalStorageDirectory returns null, browsing starts at the fixed fallback path
    // instead.
    var currentPath by remember { mutableStateOf(Environment.getExternalStorageDirectory()?.absolutePath ?: "/storage/emulated/0") }

    var isGrid by remember { mutableStateOf(false) }

    // Directories first, then by case-insensitive name.
    val items = remember(currentPath) {
        val dir = File(currentPath)
        // listFiles returns null for a missing or unreadable folder, and that case yields an empty
        // list. compareBy orders false before true, so for a.zip, Alpha/ and B.txt the result is
        // Alpha/, a.zip, B.txt.
        dir.listFiles()?.filter { !it.isHidden }?.sortedWith(
            compareBy<File>({ !it.isDirectory }, { it.name.lowercase() }),
        ) ?: emptyList<File>()
    }
}
