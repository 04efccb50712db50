/*
 * Lists four display tones that GameItemUi stores beside each compatibility label.
 */
package dev.obnofen.feature.library

enum class CompatibilityTone {
    NEUTRAL,
    POSITIVE,
    CAUTION,
    NEGATIVE,
}
