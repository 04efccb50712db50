package dev.obnofen.core.domain.catalog

/**
 * Enumerates statuses that save metadata can carry, from ACTIVE to WITHDRAWN, plus UNKNOWN.
 */
enum class SaveMetadataStatus {
    ACTIVE,
    CANDIDATE,
    DISABLED,
    WITHDRAWN,
    UNKNOWN,
}
