package dev.obnofen.core.backup.save

/**
 * Entries range from a bare adapter declaration up to the game actually loading the save.
 */
enum class SaveVerificationLevel {
    /** Adapter declares a candidate but verifier has not checked bytes. */
    DECLARED_ONLY,

    /** Required files were read and SHA-256 matched the declared value. */
    CONTENT_HASH_VERIFIED,

    /** Adapter-specific structural validation passed. */
    CAPTURE_PROFILE_VALIDATED,

    /** The game was observed loading the save. */
    GAME_LOAD_CONFIRMED,
}
