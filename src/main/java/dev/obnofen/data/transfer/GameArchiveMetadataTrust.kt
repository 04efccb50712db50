package dev.obnofen.data.transfer

/** Trust grade of archive metadata. */
enum class GameArchiveMetadataTrust {
    /**
     * Only grade present; exhaustive whens without else break when another grade is added.
     */
    SELF_CONSISTENT_PROVIDER_METADATA,
}
