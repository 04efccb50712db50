package dev.obnofen.core.backup.provider

/**
 * Reports how many part-sized buffer copies the provider adapter creates while
 * forming the body for one upload request.
 */
public interface ArchiveUploadBodyMemoryPort {
    /**
     * Each copy is one part-sized buffer, so memory grows with this count.
     */
    public val uploadPartBufferCopies: Int
}
