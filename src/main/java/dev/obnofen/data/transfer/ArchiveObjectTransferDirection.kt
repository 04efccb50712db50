/*
 * Chooses whether a checkpoint tracks sending an object or fetching one.
 */
package dev.obnofen.data.transfer

enum class ArchiveObjectTransferDirection {
    UPLOAD,
    DOWNLOAD,
}
