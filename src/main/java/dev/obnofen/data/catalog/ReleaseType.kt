package dev.obnofen.data.catalog

/**
 * Each release type is signed for its own domain, so a release of one type cannot pass as another.
 */
enum class ReleaseType(val domain: String) {
    CATALOG("winns.catalog.release"),
}
