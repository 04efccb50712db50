/*
 * Distinguishes manifest, completion and stored-object entries in a restore staging request.
 */
package dev.obnofen.data.transfer

enum class ArchiveRestoreStagingKind {
    MANIFEST,
    COMPLETION,
    STORED_OBJECT
}
