package dev.obnofen.core.domain.catalog

/** A closed runtime-family vocabulary. */
enum class RuntimeFamily {
    BOX64_WINE,
    FEX_ARM64EC,
    /**
     * UNKNOWN is a real member, so a when over this enum must handle it.
     */
    UNKNOWN,
}
