package com.caltania.winns.backup.archive

import dev.obnofen.feature.backup.BackupIssue

/** Preflight decision for the index of an upload. */
internal sealed interface UploadIndexPreflight {
    data object Allowed : UploadIndexPreflight

    /**
     * Both fields are private, so code outside the class cannot read them directly.
     */
    data class Failed(
        private val transfer: MappedTransferFailure,
        private val issue: BackupIssue,
    ) : UploadIndexPreflight
}
