/*
 * Outcomes of creating a save operation. Ready holds the descriptor and whether it already
 * existed; the other three cases hold no data.
 */
package com.caltania.winns.backup.save

internal sealed interface OssSaveOperationCreateResult {
    data class Ready(
        val descriptor: OssSaveOperationDescriptor,
        val existing: Boolean,
    ) : OssSaveOperationCreateResult

    data object Conflict : OssSaveOperationCreateResult

    data object Fenced : OssSaveOperationCreateResult

    data object Unavailable : OssSaveOperationCreateResult
}
