/*
 * Result of creating a restore generation: either the created operation descriptor or the issue
 * that rejected it.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.feature.backup.BackupIssue

internal sealed interface RestoreGenerationCreation {
    data class Created(val descriptor: GameArchiveOperationDescriptor) : RestoreGenerationCreation
    data class Rejected(val issue: BackupIssue) : RestoreGenerationCreation
}
