/*
 * Sealed result of creating an upload generation: either a created operation descriptor or a
 * rejection carrying the backup issue.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.feature.backup.BackupIssue

/** Outcome of creating an upload generation. */
internal sealed interface UploadGenerationCreation {
    data class Created(val descriptor: GameArchiveOperationDescriptor) : UploadGenerationCreation

    data class Rejected(val issue: BackupIssue) : UploadGenerationCreation
}
