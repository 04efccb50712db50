/*
 * Lookup outcome: a validated card, a missing-or-invalid result without detail, or a failure that
 * pairs a mapped transfer failure with a backup issue.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.data.transfer.ValidatedRemoteGameArchiveCard
import dev.obnofen.feature.backup.BackupIssue

internal sealed interface RemoteCardLookup {
    data class Found(
        val card: ValidatedRemoteGameArchiveCard,
    ) : RemoteCardLookup

    data object MissingOrInvalid : RemoteCardLookup

    data class Failed(
        val transfer: MappedTransferFailure,
        val issue: BackupIssue,
    ) : RemoteCardLookup
}
