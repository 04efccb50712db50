/*
 * Lists game storefronts, plus STANDALONE and an UNKNOWN fallback value.
 */
package dev.obnofen.core.domain.catalog

enum class SaveStore {
    STEAM,
    GOG,
    EPIC,
    ITCH,
    AMAZON,
    MICROSOFT,
    UBISOFT,
    EA,
    STANDALONE,
    UNKNOWN,
}
