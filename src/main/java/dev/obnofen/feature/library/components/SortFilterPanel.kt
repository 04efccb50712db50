/*
 * A closed set of three states, so a when over it can be exhaustive.
 */
package dev.obnofen.feature.library.components

internal enum class SortFilterPanel {
    OVERVIEW,
    SORT,
    FILTER,
}
