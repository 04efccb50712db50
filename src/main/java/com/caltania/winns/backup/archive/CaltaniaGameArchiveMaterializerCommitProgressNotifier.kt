/*
 * Turns the materializer into a function value that passes each commit progress update straight to
 * its notifyCommitProgress.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.data.transfer.GameArchiveMaterializationCommitProgress

private class CommitProgressNotifier(
    private val receiver: CaltaniaGameArchiveMaterializer,
) : (GameArchiveMaterializationCommitProgress) -> Unit {
    override fun invoke(progress: GameArchiveMaterializationCommitProgress) {
        receiver.notifyCommitProgress(progress)
    }
}
