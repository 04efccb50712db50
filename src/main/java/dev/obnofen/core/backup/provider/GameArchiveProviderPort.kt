package dev.obnofen.core.backup.provider

/**
 * Every operation suspends. Discovery is paged: a request caps entries at 1..200, and a page may
 * return a continuationToken for the next call.
 */
interface GameArchiveProviderPort {
    val providerId: ProviderId
    val capabilities: ArchiveProviderCapabilities

    suspend fun inspectAccount(): ArchiveProviderAccountSnapshot

    suspend fun readQuota(): ProviderQuotaSnapshot

    suspend fun query(query: RemoteArchiveQuery): RemoteArchiveQueryResult

    suspend fun downloadRange(request: ArchiveRangeDownloadRequest): ArchiveRangeDownloadResult

    /**
     * Bounded discovery of winNS/v1/games/<game-id> entries.
     */
    suspend fun discoverGameArchives(
        request: GameArchiveDiscoveryRequest,
    ): GameArchiveDiscoveryPage

    /**
     * Looks up a version for each game, separately from paged discovery.
     */
    suspend fun queryGameArchiveVersion(
        request: GameArchiveVersionQueryRequest,
    ): GameArchiveVersionQueryResult

    suspend fun precreate(request: ArchivePrecreateRequest): ArchivePrecreateResult

    suspend fun uploadPart(request: ArchivePartUploadRequest): ArchivePartUploadResult

    suspend fun commit(request: ArchiveCommitRequest): ArchiveCommitResult

    /**
     * Upload sessions can be checkpointed and restored through the provider.
     */
    suspend fun restoreUploadSession(
        request: ArchiveUploadSessionRestoreRequest,
    ): ArchiveUploadSessionRestoreResult

    suspend fun checkpointUploadSession(
        request: ArchiveUploadSessionCheckpointRequest,
    ): ArchiveUploadSessionCheckpointResult
}
