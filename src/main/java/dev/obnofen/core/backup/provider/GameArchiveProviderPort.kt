/*
 * Abstracts a remote storage provider for game archives as suspend functions, each returning its
 * outcome wrapped in a ProviderCallResult. It covers account and quota inspection, querying,
 * ranged downloads, paged game discovery and version lookup. Uploads use the precreate, uploadPart
 * and commit calls, together with the restore and checkpoint calls for upload sessions. The
 * providerId and capabilities properties describe the implementation.
 */
package dev.obnofen.core.backup.provider

interface GameArchiveProviderPort {
    val providerId: ArchiveProviderId
    val capabilities: ArchiveProviderCapabilities

    suspend fun inspectAccount(): ProviderCallResult<ProviderAccount>

    suspend fun readQuota(): ProviderCallResult<ProviderQuota>

    suspend fun query(query: RemoteArchiveQuery): ProviderCallResult<RemoteArchiveQueryResult>

    suspend fun downloadRange(request: ArchiveRangeDownloadRequest): ProviderCallResult<ArchiveRangeDownloadReceipt>

    /**
     * Bounded discovery of winNS/v1/games/<game-id> entries.
     */
    suspend fun discoverGameArchives(
        request: GameArchiveDiscoveryRequest,
    ): ProviderCallResult<GameArchiveDiscoveryPage>

    suspend fun queryGameArchiveVersion(
        request: GameArchiveVersionQueryRequest,
    ): ProviderCallResult<GameArchiveVersionQueryResult>

    suspend fun precreate(request: ArchivePrecreateRequest): ProviderCallResult<ArchivePrecreateSession>

    suspend fun uploadPart(request: ArchivePartUploadRequest): ProviderCallResult<UploadedArchivePart>

    suspend fun commit(request: ArchiveCommitRequest): ProviderCallResult<RemoteArchiveObject>

    suspend fun restoreUploadSession(
        request: ArchiveUploadSessionRestoreRequest,
    ): ProviderCallResult<ArchivePrecreateSession>

    suspend fun checkpointUploadSession(
        request: ArchiveUploadSessionCheckpointRequest,
    ): ProviderCallResult<ArchiveUploadSessionCheckpoint>
}
