/*
 * Holds one provider's resumable upload progress, meaning which parts of a fixed-size object are
 * already confirmed. The constructor requires the confirmed part numbers to be sorted, distinct
 * and inside the session. It then stores its own copy of the list, so later changes to the
 * caller's list do not show through.
 */
package dev.obnofen.core.backup.provider

import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest

/**
 * Resumable upload session state for one provider. The resume token is only
 * handed out to the provider adapter and is redacted from [toString].
 */
public class ArchiveUploadSessionCheckpoint(
    public val providerId: ArchiveProviderId,
    public val scope: ProviderArchiveScope,
    objectKey: PortableRelativePath,
    public val sizeBytes: Long,
    sha256: Sha256Digest,
    public val totalPartCount: Int,
    confirmedPartNumbers: List<Int>,
    private val resumeToken: OpaqueProviderToken,
) {
    init {
        require(scope.providerId == providerId) { "Upload checkpoint provider scope does not match" }
        require(sizeBytes > 0L) { "Upload checkpoint size must be positive" }
        require(totalPartCount > 0) { "Upload checkpoint must contain parts" }
        // Comparing the list with its sorted copy rejects an out-of-order list such as [2, 0] and
        // accepts [0, 2].
        require(confirmedPartNumbers == confirmedPartNumbers.sorted()) {
            "Confirmed upload parts must be in canonical order"
        }
        require(confirmedPartNumbers.distinct().size == confirmedPartNumbers.size) {
            "Confirmed upload parts contain duplicates"
        }
        // Part numbers start at zero, so with totalPartCount 3 only 0, 1 and 2 are allowed.
        require(confirmedPartNumbers.all { it in 0 until totalPartCount }) {
            "Confirmed upload part is outside the session"
        }
    }

    public val objectKey: PortableRelativePath = objectKey
    public val sha256: Sha256Digest = sha256
    /**
     * toList() makes the copy that keeps the validated list from changing afterwards.
     */
    public val confirmedPartNumbers: List<Int> = confirmedPartNumbers.toList()

    public fun tokenForProviderAdapter(): OpaqueProviderToken = resumeToken

    override fun toString(): String =
        "ArchiveUploadSessionCheckpoint(providerId=$providerId, objectKey=$objectKey, " +
            "sizeBytes=$sizeBytes, totalPartCount=$totalPartCount, " +
            "confirmedParts=${confirmedPartNumbers.size}, resumeToken=[REDACTED])"
}
