/*
 * Lists the thirteen provider features that `ArchiveProviderCapabilities.supports` answers for,
 * each backed by a single boolean flag there.
 */
package dev.obnofen.core.backup.provider

enum class ArchiveProviderCapability {
    ACCOUNT_INSPECTION,
    QUOTA,
    GAME_ARCHIVE_DISCOVERY,
    GAME_ARCHIVE_VERSION_QUERY,
    MULTIPART_PRECREATE,
    MULTIPART_UPLOAD,
    MULTIPART_SESSION_CHECKPOINT,
    DIRECT_CREATE,
    MULTIPART_COMMIT,
    REMOTE_QUERY,
    RANGE_DOWNLOAD,
    EXACT_VERSION_DELETE,
    PRECHECKED_PATH_DELETE,
}
