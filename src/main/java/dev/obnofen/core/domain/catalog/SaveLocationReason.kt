/*
 * SaveLocationResolution.Unavailable stores one of these values beside its detail string, and its
 * equals and hashCode compare both, so equal reasons with different details are distinct outcomes.
 */
package dev.obnofen.core.domain.catalog

/**
 * Closed semantic unavailability reasons. Detail accompanies these values.
 */
enum class SaveLocationReason {
    NO_METADATA,
    INVALID_CONTAINER,
    UNSUPPORTED_METADATA,
    INACTIVE_METADATA,
    NO_RULES,
    UNSUPPORTED_RULE,
    INACTIVE_RULE,
    UNSUPPORTED_OS,
    UNSUPPORTED_STORE,
    UNSUPPORTED_CONDITION,
    STORE_REQUIRED,
    EDITION_REQUIRED,
    CONDITION_MISMATCH,
    INSTALLATION_AUTHORIZATION_REQUIRED,
    ROOT_UNAVAILABLE,
    UNSUPPORTED_ROOT,
    REGISTRY_NOT_IMPLEMENTED,
    PLACEHOLDER_REQUIRED,
    UNKNOWN_PLACEHOLDER,
    UNSAFE_PATH,
    SYMLINK,
    INACCESSIBLE_PATH,
    UNEXPECTED_FILE_TYPE,
}
