/*
 * Enumerates the archive upload phases TaskLiveTelemetry can carry as archiveUploadPhase.
 */
package dev.obnofen.core.backup.task

/** archive_upload 真实阶段（不可从累计上传字节推断）。 */
enum class ArchiveUploadLivePhase {
    ENCODING,
    UPLOADING,
    REMOTE_READBACK,
    PUBLISHING_INDEX
}
