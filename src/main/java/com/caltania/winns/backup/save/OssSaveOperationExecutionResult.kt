/*
 * Outcome of running a save operation, and each case names its operation id. Deferred and Failed
 * also carry the BackupIssue behind them.
 */
package com.caltania.winns.backup.save

import dev.obnofen.feature.backup.BackupIssue

internal sealed interface OssSaveOperationExecutionResult {
    data class Succeeded(val operationId: OssSaveOperationId) : OssSaveOperationExecutionResult

    data class Deferred(
        val operationId: OssSaveOperationId,
        val issue: BackupIssue,
    ) : OssSaveOperationExecutionResult

    data class Failed(
        val operationId: OssSaveOperationId,
        val issue: BackupIssue,
    ) : OssSaveOperationExecutionResult
}
