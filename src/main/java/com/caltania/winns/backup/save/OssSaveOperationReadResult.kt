/*
 * Result of reading a stored save operation. Pending and Terminal carry the descriptor, and
 * Terminal adds its outcome. Missing, Fenced, Unavailable and Corrupt carry no data.
 */
package com.caltania.winns.backup.save

internal sealed interface OssSaveOperationReadResult {
    data class Pending(val descriptor: OssSaveOperationDescriptor) : OssSaveOperationReadResult

    data class Terminal(
        val descriptor: OssSaveOperationDescriptor,
        val outcome: OssSaveOperationTerminalOutcome,
    ) : OssSaveOperationReadResult

    data object Missing : OssSaveOperationReadResult

    data object Fenced : OssSaveOperationReadResult

    data object Unavailable : OssSaveOperationReadResult

    data object Corrupt : OssSaveOperationReadResult
}
