/*
 * Describes one ranged read of a remote archive object. Construction fails when the checksums, the
 * range or the sink capacity do not fit the object's declared size.
 */
package dev.obnofen.core.backup.provider

import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.checkedAdd

public data class ArchiveRangeDownloadRequest(
    private val context: ProviderRequestContext,
    public val objectKey: PortableRelativePath,
    public val objectVersion: ProviderObjectVersion,
    public val objectSizeBytes: Long,
    public val objectSha256: Sha256Digest?,
    public val providerChecksums: Map<ProviderChecksumAlgorithm, ProviderChecksum>,
    public val range: ArchiveByteRange,
    public val sink: ArchiveByteSink,
    public val scope: ProviderArchiveScope?,
) {
    init {
        require(objectSizeBytes > 0) { "Remote archive object size must be positive" }
        // Each checksum record must carry the same algorithm as the key it is stored under.
        require(providerChecksums.all { (algorithm, checksum) -> checksum.algorithm == algorithm }) {
            "Provider checksum map key does not match its record"
        }
        // The range end comes from checkedAdd. With offset 90 and length 10 on a 100-byte object
        // the end is 100, which passes, while a length of 11 fails.
        require(checkedAdd("Requested range end", range.offsetBytes, range.lengthBytes) <= objectSizeBytes) {
            "Requested range exceeds the remote object"
        }
        // The sink may be larger than the range, but never smaller.
        require(sink.maximumBytes >= range.lengthBytes) {
            "Download sink is smaller than the requested range"
        }
    }
}
