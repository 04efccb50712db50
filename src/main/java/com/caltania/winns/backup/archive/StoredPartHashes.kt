/*
 * Splits a byte stream into consecutive parts of at most 4,194,304 bytes and records each part's
 * size, SHA-256 and MD5. update feeds bytes in order and closes a part as soon as its running size
 * reaches the cap. finish then closes any partial tail and returns a copy of the descriptors,
 * numbered from zero in closing order.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.provider.ArchivePartDescriptor
import dev.obnofen.core.backup.provider.ProviderChecksum
import dev.obnofen.core.backup.provider.ProviderChecksumAlgorithm
import java.security.MessageDigest

internal class StoredPartHashes {
    private val result = mutableListOf<ArchivePartDescriptor>()
    private var sha = MessageDigest.getInstance("SHA-256")
    private var md5 = MessageDigest.getInstance("MD5")
    private var size = 0L

    fun update(bytes: ByteArray, offset: Int, length: Int) {
        var cursor = offset
        val end = offset + length
        while (cursor < end) {
            // The count is capped by the room left in the current part: with size 4,194,000 and
            // 1,000 input bytes, 304 bytes close this part and the other 696 start the next.
            val count = minOf(MAX_ARCHIVE_PART_BYTES - size, (end - cursor).toLong()).toInt()
            sha.update(bytes, cursor, count)
            md5.update(bytes, cursor, count)
            size += count
            cursor += count
            if (size == MAX_ARCHIVE_PART_BYTES) flush()
        }
    }

    fun finish(): List<ArchivePartDescriptor> {
        // An empty tail adds no part, so empty input yields an empty list, and input that is an
        // exact multiple of the cap gets no trailing empty part.
        if (size > 0L) flush()
        return result.toList()
    }

    private fun flush() {
        result += ArchivePartDescriptor(
            partNumber = result.size,
            sizeBytes = size,
            sha256 = Sha256Digest.parse(sha.digest().hex()),
            providerChecksums = mapOf(
                ProviderChecksumAlgorithm.MD5 to ProviderChecksum(
                    ProviderChecksumAlgorithm.MD5,
                    md5.digest().hex(),
                ),
            ),
        )
        size = 0L
        sha = MessageDigest.getInstance("SHA-256")
        md5 = MessageDigest.getInstance("MD5")
    }

    private companion object {
        /** Bytes hashed into one archive part before it is closed. */
        const val MAX_ARCHIVE_PART_BYTES = 4_194_304L
    }
}
