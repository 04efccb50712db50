package dev.obnofen.core.backup.provider

import dev.obnofen.core.backup.PortableRelativePath

/**
 * Only code in this module can construct it, and context stays hidden from callers.
 */
data class RemoteArchiveQuery internal constructor(
    private val context: ProviderRequestContext,
    val objectKey: PortableRelativePath,
    val scope: ProviderArchiveScope?,
)
