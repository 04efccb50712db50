/*
 * Stages a timing event can name: upload, remote readback and download batches.
 */
package dev.obnofen.data.transfer

enum class ArchiveTransferTimingStage {
    UPLOAD_OBJECT,
    REMOTE_READBACK,
    DOWNLOAD_OBJECT,
    DOWNLOAD_NETWORK_BATCH,
    DOWNLOAD_PERSIST_BATCH
}
