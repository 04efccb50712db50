/*
 * Result of preparing a save operation: the id of the prepared operation, or the BackupIssue that
 * blocked it.
 */
package com.caltania.winns.backup.save

import dev.obnofen.feature.backup.BackupIssue

internal sealed interface OssSaveOperationPreparationResult {
    data class Prepared(val operationId: OssSaveOperationId) : OssSaveOperationPreparationResult

    data class Rejected(val issue: BackupIssue) : OssSaveOperationPreparationResult
}
