/*
 * Records why a restore failed: a code, the stage it failed in, and detail fields whose presence
 * must agree with the code and stage, or construction throws IllegalArgumentException.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.ArchiveObjectId
import dev.obnofen.core.backup.provider.ProviderFailure

data class GameArchiveRestoreFailure(
    val code: GameArchiveRestoreFailureCode,
    private val stage: GameArchiveRestoreStage,
    private val objectId: ArchiveObjectId? = null,
    val providerFailure: ProviderFailure? = null,
    val transferFailure: ArchiveTransferFailure? = null,
    val materializationFailure: GameArchiveMaterializationFailureCode? = null,
    val storageSpaceRequired: ArchiveRestoreStorageSpaceRequired? = null,
    val retryable: Boolean = false
) {
    init {
        // Each check is an equivalence: code PROVIDER without providerFailure fails, and so does
        // providerFailure given with code TRANSFER.
        require((code == GameArchiveRestoreFailureCode.PROVIDER) == (providerFailure != null))
        require((code == GameArchiveRestoreFailureCode.TRANSFER) == (transferFailure != null))
        require((code == GameArchiveRestoreFailureCode.MATERIALIZATION) == (materializationFailure != null))
        require((stage == GameArchiveRestoreStage.ARCHIVE_OBJECT) == (objectId != null))
    }
}
