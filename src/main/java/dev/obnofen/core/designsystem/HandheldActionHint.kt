/*
 * Describes an action by glyph and label, and the spoken label defaults to both joined, so glyph
 * "A" and label "Open" give "A, Open".
 */
package dev.obnofen.core.designsystem

data class HandheldActionHint(
    val glyph: String,
    val label: String,
    val accessibilityLabel: String = "$glyph, $label",
) {
    /**
     * Any blank field throws IllegalArgumentException at construction, and that includes an
     * accessibility label passed in explicitly.
     */
    init {
        require(glyph.isNotBlank()) { "An action hint glyph cannot be blank" }
        require(label.isNotBlank()) { "An action hint label cannot be blank" }
        require(accessibilityLabel.isNotBlank()) { "An action hint needs an accessibility label" }
    }
}
