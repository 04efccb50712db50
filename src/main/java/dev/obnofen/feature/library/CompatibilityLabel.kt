/*
 * Lists the six compatibility labels a library game can carry.
 */
package dev.obnofen.feature.library

enum class CompatibilityLabel {
    NOT_TESTED,
    LAUNCHES,
    PLAYABLE,
    VERIFIED,
    EXPERIMENTAL,
    UNSUPPORTED,
}
