/*
 * Pairs a transfer failure code with whether retrying is allowed.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.task.TransferFailureCode

internal data class MappedTransferFailure(
    val code: TransferFailureCode,
    val retryable: Boolean,
)
