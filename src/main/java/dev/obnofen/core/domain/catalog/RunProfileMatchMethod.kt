/*
 * Lists the ways a run profile can be matched to a title.
 */
package dev.obnofen.core.domain.catalog

enum class RunProfileMatchMethod {
    STEAM_APP_ID_EXACT,
    TITLE_EXACT,
    TITLE_NORMALIZED,
    ALIAS,
    TITLE_FUZZY,
    CATALOG_BASELINE,
    UNKNOWN,
}
