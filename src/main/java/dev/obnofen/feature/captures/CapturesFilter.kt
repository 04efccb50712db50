/*
 * Filter choices for the captures list; visibleItems matches each one to the artifact kinds it
 * keeps.
 */
package dev.obnofen.feature.captures

enum class CapturesFilter {
    ALL,
    SCREENSHOTS,
    DIAGNOSTIC_REPORTS,
}
