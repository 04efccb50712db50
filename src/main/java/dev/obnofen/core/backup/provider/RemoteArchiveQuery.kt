package dev.obnofen.core.backup.provider

import dev.obnofen.core.backup.PortableRelativePath

/**
 * Only code inside this class can construct it, and context stays hidden from callers.
 */
internal data class RemoteArchiveQuery private constructor(
    private val context: ProviderRequestContext,
    val objectKey: PortableRelativePath,
    val scope: ProviderArchiveScope?,
)
