/*
 * Resolves a scanned game candidate to a catalog entry and its run profiles, writing the results
 * into Compose state for an import screen, and decides whether a folder browser may move up a
 * directory. Resolution updates state at once, then runs repository lookups in a coroutine: an
 * existing match first, then the Steam app id, then search queries. Profiles are loaded for
 * whichever entry results.
 */
package com.caltania.winns.ui

import androidx.compose.runtime.MutableState
import dev.obnofen.core.domain.HandheldGameFolderScanner
import dev.obnofen.core.domain.ScannedGameCandidate
import dev.obnofen.core.domain.catalog.CatalogGameEntry
import dev.obnofen.core.domain.catalog.CatalogRepository
import dev.obnofen.core.domain.catalog.CatalogRunProfile
import dev.obnofen.core.domain.catalog.CatalogRunProfileRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Sets the current candidate and the online-resolving flag, then in a coroutine finds a
// catalog match for the candidate and loads its run profiles.
internal fun resolveCandidateAndProfiles(
    scope: CoroutineScope,
    activeCandidate: MutableState<ScannedGameCandidate?>,
    selectedCatalogEntry: MutableState<CatalogGameEntry?>,
    isResolvingOnline: MutableState<Boolean>,
    catalogRepository: CatalogRepository?,
    runProfileRepo: CatalogRunProfileRepository?,
    availableProfiles: MutableState<List<CatalogRunProfile>>,
    selectedProfileId: MutableState<String?>,
    candidate: ScannedGameCandidate
) {
    // These are written before the coroutine starts so the UI shows the candidate and any prior
    // match at once.
    activeCandidate.value = candidate
    selectedCatalogEntry.value = candidate.matchedCatalogEntry
    isResolvingOnline.value = true
    scope.launch {
        try {
            var safeCatalogEntry = candidate.matchedCatalogEntry
            val repo = catalogRepository

            // Lookups run only when the candidate has no match and a repository exists; otherwise
            // the existing match goes straight to profile loading.
            if (safeCatalogEntry == null && repo != null) {
                val steamAppId = candidate.steamAppId
                if (!steamAppId.isNullOrBlank()) {
                    val steamCatalogId = "winns.game.steam.$steamAppId"
                    // For app id 42 this first fetches "winns.game.steam.42", then searches by the
                    // id; any exception becomes null instead of ending the coroutine.
                    safeCatalogEntry = runCatching {
                        repo.getCatalogEntry(steamCatalogId)
                            ?: repo.getCatalogPage(1, 10, null, steamAppId, null).entries.firstOrNull()
                    }.getOrNull()
                }

                if (safeCatalogEntry == null) {
                    val queries = HandheldGameFolderScanner.extractSearchQueries(candidate)
                    // Queries are tried in order, and any query whose page has entries ends the
                    // loop, since the last fallback picks the first entry.
                    for (query in queries) {
                        if (query.isBlank()) continue
                        val page = runCatching { repo.getCatalogPage(1, 10, null, query, null) }.getOrNull()
                        val entries = page?.entries
                        if (entries.isNullOrEmpty()) continue
                        safeCatalogEntry = HandheldGameFolderScanner.matchCatalogEntry(query, entries)
                            ?: HandheldGameFolderScanner.matchBestFromQueries(queries, entries)
                            ?: entries.firstOrNull()
                        if (safeCatalogEntry != null) break
                    }
                }

                if (safeCatalogEntry != null) {
                    selectedCatalogEntry.value = safeCatalogEntry
                }
            }

            // With no entry found, the entry currently held in state is used.
            val finalCatalogEntry = safeCatalogEntry ?: selectedCatalogEntry.value
            val canonicalId = finalCatalogEntry?.gameId.orEmpty()
            // A blank id or a missing repository gives an empty list, which also sets the selected
            // profile id to null.
            val profiles = when {
                canonicalId.isBlank() -> emptyList()
                runProfileRepo == null -> emptyList()
                else -> runProfileRepo.getRunProfiles(canonicalId)
            }
            availableProfiles.value = profiles
            selectedProfileId.value = profiles.firstOrNull()?.profileId
        } finally {
            // Runs even if profile loading throws or the coroutine is cancelled, so the flag never
            // stays set.
            isResolvingOnline.value = false
        }
    }
}

// Browsing upward stops at "/" and "/storage", or when the parent is missing or unreadable.
internal fun canNavigateUp(path: String): Boolean {
    if (path == "/" || path == "/storage") return false
    val current = File(path)
    // A root or single-name relative path has no parent, so it returns false.
    val parent = current.parentFile ?: return false
    return parent.exists() && parent.canRead()
}
