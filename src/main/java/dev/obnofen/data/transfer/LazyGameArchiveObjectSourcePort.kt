package dev.obnofen.data.transfer

import dev.obnofen.core.backup.ArchiveObjectId

interface LazyGameArchiveObjectSourcePort {
    /**
     * A successful result may still hold null, which callers must tell apart from a failure.
     */
    suspend fun prepareNext(index: Int): Result<PlainArchiveObjectSnapshot?, RedactedTransferFailure>
    suspend fun observeObjectNetworkMillis(index: Int, networkMillis: Long)
    suspend fun finishManifest(): Result<PlainArchiveObjectSnapshot, RedactedTransferFailure>
    suspend fun objectVerified(objectId: ArchiveObjectId): Result<Unit, RedactedTransferFailure>
}
