/*
 * Runs the persist step only when the optional authorization check passes; otherwise it returns an
 * archive-action rejection.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.feature.backup.BackupIssue

internal suspend fun persistUploadAfterAuthorization(
    authorize: (suspend () -> Boolean)?,
    persistRunnableTask: suspend () -> GameArchiveTaskPreparationResult,
): GameArchiveTaskPreparationResult {
    // A null authorize skips the check, so persistence goes ahead unconditionally.
    if (authorize != null && !authorize()) {
        return GameArchiveTaskPreparationResult.Rejected(
            issue = BackupIssue.ARCHIVE_ACTION_REJECTED,
        )
    }
    return persistRunnableTask()
}
