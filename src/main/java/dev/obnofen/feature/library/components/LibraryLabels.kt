/*
 * Turns library sort orders, filters, sections and compatibility labels into localized display
 * text for Compose screens. Each mapping is a composable extension because stringResource reads
 * the current resources from composition, so these can only be called from composable code. The
 * when expressions over enums have no else branch, so adding a constant breaks the build until a
 * string is chosen for it.
 */
package dev.obnofen.feature.library.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import dev.obnofen.core.domain.GameFilter
import dev.obnofen.core.domain.GameSort
import dev.obnofen.core.domain.LibrarySection
import dev.obnofen.feature.library.CompatibilityLabel
import dev.obnofen.feature.library.GameGroupUi
import dev.obnofen.feature.library.R

@Composable
fun GameSort.libraryLabel(): String = stringResource(
    when (this) {
        GameSort.RECENTLY_PLAYED -> R.string.library_sort_recent
        GameSort.TITLE -> R.string.library_sort_title
        GameSort.IMPORTED_DATE -> R.string.library_sort_imported
        GameSort.SIZE -> R.string.library_sort_size
        GameSort.TOTAL_PLAY_TIME -> R.string.library_sort_play_time
    }
)

@Composable
fun GameFilter.libraryLabel(): String = stringResource(
    when (this) {
        // Shares library_all_software with LibrarySection.All, so editing that string renames both
        // labels.
        GameFilter.ALL -> R.string.library_all_software
        GameFilter.FAVORITES -> R.string.library_favorites
        GameFilter.VERIFIED -> R.string.library_filter_verified
        GameFilter.EXPERIMENTAL -> R.string.library_filter_experimental
        GameFilter.NEEDS_CONFIGURATION -> R.string.library_filter_needs_configuration
        GameFilter.LAST_FAILED -> R.string.library_filter_last_failed
        GameFilter.REMOVED_COPY -> R.string.library_filter_removed_copy
    }
)

/**
 * A Group section is named by the first entry in groups with the same id; with an empty list or no
 * match it falls back to the generic library_group text.
 */
@Composable
fun LibrarySection.libraryLabel(groups: List<GameGroupUi>): String = when (this) {
    LibrarySection.All -> stringResource(R.string.library_all_software)
    LibrarySection.Recent -> stringResource(R.string.library_recently_played)
    LibrarySection.Favorites -> stringResource(R.string.library_favorites)
    is LibrarySection.Group -> groups.firstOrNull { it.id == id }?.name ?: stringResource(R.string.library_group)
}

@Composable
fun CompatibilityLabel.libraryLabel(): String = stringResource(
    when (this) {
        CompatibilityLabel.NOT_TESTED -> R.string.library_compat_not_tested
        CompatibilityLabel.LAUNCHES -> R.string.library_compat_launches
        CompatibilityLabel.PLAYABLE -> R.string.library_compat_playable
        CompatibilityLabel.VERIFIED -> R.string.library_compat_verified
        CompatibilityLabel.EXPERIMENTAL -> R.string.library_compat_experimental
        CompatibilityLabel.UNSUPPORTED -> R.string.library_compat_unsupported
    }
)
