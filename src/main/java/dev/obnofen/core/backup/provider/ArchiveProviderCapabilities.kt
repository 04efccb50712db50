/*
 * Holds which archive provider features an implementation declares and the size limits tied to
 * them, and refuses contradictory combinations at construction. The init block checks that
 * multipart and range limits are present exactly when the matching features are on. Callers then
 * ask `supports` with an `ArchiveProviderCapability` rather than reading the flags, most of which
 * are private.
 */
package dev.obnofen.core.backup.provider

/**
 * Explicit provider feature registration.
 */
data class ArchiveProviderCapabilities(
    private val accountInspection: Boolean = false,
    private val quota: Boolean = false,
    private val gameArchiveDiscovery: Boolean = false,
    private val gameArchiveVersionQuery: Boolean = false,
    private val multipartPrecreate: Boolean = false,
    private val multipartUpload: Boolean = false,
    private val multipartSessionCheckpoint: Boolean = false,
    private val directCreate: Boolean = false,
    private val multipartCommit: Boolean = false,
    val remoteQuery: Boolean = false,
    val rangeDownload: Boolean = false,
    private val exactVersionDelete: Boolean = false,
    private val precheckedPathDelete: Boolean = false,
    val minimumPartBytes: Long? = null,
    val maximumPartBytes: Long? = null,
    val maximumPartCount: Int? = null,
    val maximumRangeBytes: Long? = null,
    val requiredMultipartChecksums: Set<ProviderChecksumAlgorithm> = emptySet(),
) {
    init {
        // Any one of these four flags counts as multipart support; direct create, query, download
        // and delete flags play no part in the limit checks.
        val multipartConfigured = multipartPrecreate || multipartUpload ||
            multipartSessionCheckpoint || multipartCommit
        if (multipartConfigured) {
            require(minimumPartBytes != null && minimumPartBytes > 0L) {
                "Multipart capability requires a positive minimum part size"
            }
            // The previous `require` has already ensured `minimumPartBytes` is non-null, so it can
            // be compared here directly; a minimum of 5 with a maximum of 5 passes, but a maximum
            // of 4 fails.
            require(maximumPartBytes != null && maximumPartBytes >= minimumPartBytes) {
                "Multipart capability requires a valid maximum part size"
            }
            require(maximumPartCount != null && maximumPartCount > 0) {
                "Multipart capability requires a positive part-count limit"
            }
        } else {
            // With multipart off, every multipart limit must be absent and the checksum set empty.
            // With multipart on, an empty checksum set is still allowed.
            require(
                minimumPartBytes == null &&
                    maximumPartBytes == null &&
                    maximumPartCount == null &&
                    requiredMultipartChecksums.isEmpty(),
            ) {
                "Multipart limits cannot be advertised while multipart support is disabled"
            }
        }
        // A range limit must be present and positive exactly when range download is enabled,
        // mirroring the multipart rule above.
        if (rangeDownload) {
            require(maximumRangeBytes != null && maximumRangeBytes > 0L) {
                "Range download requires a positive range limit"
            }
        } else {
            require(maximumRangeBytes == null) {
                "A range limit cannot be advertised while range download is disabled"
            }
        }
    }

    /**
     * Maps each enum constant to its own flag; because this `when` is an expression, adding a
     * constant to `ArchiveProviderCapability` will not compile until a branch is added here.
     */
    fun supports(capability: ArchiveProviderCapability): Boolean = when (capability) {
        ArchiveProviderCapability.ACCOUNT_INSPECTION -> accountInspection
        ArchiveProviderCapability.QUOTA -> quota
        ArchiveProviderCapability.GAME_ARCHIVE_DISCOVERY -> gameArchiveDiscovery
        ArchiveProviderCapability.GAME_ARCHIVE_VERSION_QUERY -> gameArchiveVersionQuery
        ArchiveProviderCapability.MULTIPART_PRECREATE -> multipartPrecreate
        ArchiveProviderCapability.MULTIPART_UPLOAD -> multipartUpload
        ArchiveProviderCapability.MULTIPART_SESSION_CHECKPOINT -> multipartSessionCheckpoint
        ArchiveProviderCapability.DIRECT_CREATE -> directCreate
        ArchiveProviderCapability.MULTIPART_COMMIT -> multipartCommit
        ArchiveProviderCapability.REMOTE_QUERY -> remoteQuery
        ArchiveProviderCapability.RANGE_DOWNLOAD -> rangeDownload
        ArchiveProviderCapability.EXACT_VERSION_DELETE -> exactVersionDelete
        ArchiveProviderCapability.PRECHECKED_PATH_DELETE -> precheckedPathDelete
    }
}
