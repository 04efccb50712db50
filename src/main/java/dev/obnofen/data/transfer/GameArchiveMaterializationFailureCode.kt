package dev.obnofen.data.transfer

/** Reasons an archive materialization can fail. */
enum class GameArchiveMaterializationFailureCode {
    /**
     * Entries carry no retry policy; retryability travels beside the code in each result.
     */
    SPACE_REQUIRED, UNSUPPORTED_COMPRESSION, STAGING_CHANGED, INTEGRITY_FAILED, LOCAL_IO,
}
