/*
 * Records why an archive publication failed, and construction rejects any code or stage that
 * lacks, or wrongly carries, its supporting detail.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.ArchiveObjectId

/** TRANSFER 代碼必須帶 transferFailure；ARCHIVE_OBJECT 階段必須帶 objectId。 */
data class GameArchivePublishFailure(
    val code: GameArchivePublishFailureCode,
    val stage: GameArchivePublishStage,
    val objectId: ArchiveObjectId? = null,
    val transferFailure: ArchiveTransferFailure? = null,
) {
    init {
        // Comparing two booleans acts as if-and-only-if, so a non-TRANSFER code that carries a
        // transferFailure fails as well.
        val hasExpectedTransferFailure =
            (code == GameArchivePublishFailureCode.TRANSFER) == (transferFailure != null)
        require(hasExpectedTransferFailure)
        val hasExpectedObjectBoundary =
            (stage == GameArchivePublishStage.ARCHIVE_OBJECT) == (objectId != null)
        require(hasExpectedObjectBoundary)
    }
}
