/*
 * Outcome of resolving a target: either a ready target or one failure reason.
 */
package com.caltania.winns.backup.archive

internal sealed interface CaltaniaArchiveTargetResult {
    data class Ready(val target: CaltaniaArchiveTarget) : CaltaniaArchiveTargetResult

    data class Rejected(val failure: CaltaniaArchiveTargetFailure) : CaltaniaArchiveTargetResult
}
