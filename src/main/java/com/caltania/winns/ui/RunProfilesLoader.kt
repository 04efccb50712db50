/*
 * Loads the run profiles for one catalog game into Compose state and preselects the first one.
 */
package com.caltania.winns.ui

private class RunProfilesLoader(
    private val runProfileRepo: dev.obnofen.core.domain.catalog.CatalogRunProfileRepository?,
    private val entry: dev.obnofen.core.domain.catalog.CatalogGameEntry,
    private val availableProfiles: androidx.compose.runtime.MutableState<List<dev.obnofen.core.domain.catalog.CatalogRunProfile>>,
    private val selectedProfileId: androidx.compose.runtime.MutableState<String?>,
) {
    suspend fun load() {
        // A null repository gives an empty list, so the selected id becomes null.
        val profiles = runProfileRepo?.getRunProfiles(entry.gameId).orEmpty()
        availableProfiles.value = profiles
        selectedProfileId.value = profiles.firstOrNull()?.profileId
    }
}
