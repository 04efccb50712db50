package dev.obnofen.core.domain.catalog

/**
 * Names categories of problem with save metadata, from malformed fields to unsafe paths.
 */
enum class SaveMetadataIssue {
    MALFORMED_FIELD,
    UNSUPPORTED_SCHEMA,
    UNKNOWN_ENUM,
    UNSUPPORTED_FIELD,
    UNSUPPORTED_CONDITION,
    UNSAFE_PATH,
    INVALID_ROOT_KIND,
}
