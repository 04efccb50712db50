/*
 * Carries the context, scope and opaque upload token for a checkpoint request.
 */
package dev.obnofen.core.backup.provider

public data class ArchiveUploadSessionCheckpointRequest(
    public val context: ProviderRequestContext,
    public val scope: ProviderArchiveScope,
    public val uploadToken: OpaqueProviderToken,
)
