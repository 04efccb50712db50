/*
 * Records the descriptor of an uploaded part while keeping the provider's receipt token private.
 */
package dev.obnofen.core.backup.provider

data class UploadedArchivePart internal constructor(
    val part: ArchivePartDescriptor,
    private val receiptToken: OpaqueProviderToken,
)
