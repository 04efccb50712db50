/*
 * Serializes a sealed object's record and part checksums into a DataOutputStream byte layout and
 * parses it back. encode and decode must keep one field order: magic, fingerprint, sequence, plain
 * size, codec version, compression, sizes and digests, then a part count and each part's size,
 * SHA-256 and MD5.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.ArchiveObjectId
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.archive.ArchiveCompression
import dev.obnofen.core.backup.archive.ArchiveObject
import dev.obnofen.core.backup.provider.ArchivePartDescriptor
import dev.obnofen.core.backup.provider.ProviderChecksum
import dev.obnofen.core.backup.provider.ProviderChecksumAlgorithm
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/** Compact binary record of a sealed object: its archive record and the MD5 checksum of every part. */
internal data class LazyObjectSeal(
    val fingerprint: Sha256Digest,
    val sequence: Int,
    val plainBytes: Long,
    val record: ArchiveObject,
    val codecVersion: String,
    val parts: List<ArchivePartDescriptor>,
) {
    /**
     * writeUTF adds a two-byte length prefix, so each part costs 8 + 66 + 34 = 108 bytes; 256
     * parts make about 27.6 KB, inside decode's 65,536-byte cap.
     */
    fun encode(): ByteArray = ByteArrayOutputStream().use { bytes ->
        DataOutputStream(bytes).use { output ->
            output.writeUTF(Magic)
            output.writeUTF(fingerprint.value)
            output.writeInt(sequence)
            output.writeLong(plainBytes)
            output.writeUTF(codecVersion)
            output.writeUTF(record.compression.name)
            output.writeLong(record.storedSizeBytes)
            output.writeLong(record.plainSizeBytes)
            output.writeUTF(record.storedSha256.value)
            output.writeUTF(record.plainSha256.value)
            output.writeInt(parts.size)
            // Part numbers are not written; decode renumbers parts 0, 1, 2… by position, so list
            // order carries them.
            parts.forEach { part ->
                output.writeLong(part.sizeBytes)
                output.writeUTF(part.sha256.value)
                // A part without an MD5 checksum makes requireNotNull throw
                // IllegalArgumentException, and no bytes are returned.
                val md5 = requireNotNull(part.providerChecksums[ProviderChecksumAlgorithm.MD5])
                output.writeUTF(md5.lowercaseHex)
            }
        }
        // Read after the DataOutputStream is closed, which flushes it; closing a
        // ByteArrayOutputStream has no effect, so its buffer stays readable.
        bytes.toByteArray()
    }

    companion object {
        /**
         * Leads every encoding; decode refuses bytes whose first string differs, so it identifies
         * this layout.
         */
        private const val Magic = "WINNS_OBJECT_SEAL_1"

        fun decode(bytes: ByteArray): LazyObjectSeal = DataInputStream(ByteArrayInputStream(bytes)).use { input ->
            require(bytes.size <= 65_536 && input.readUTF() == Magic)
            val fingerprint = Sha256Digest.parse(input.readUTF())
            val sequence = input.readInt()
            val plainBytes = input.readLong()
            val codecVersion = input.readUTF()
            val compression = ArchiveCompression.valueOf(input.readUTF())
            val storedSize = input.readLong()
            val plainSize = input.readLong()
            val storedSha = Sha256Digest.parse(input.readUTF())
            val plainSha = Sha256Digest.parse(input.readUTF())
            val partCount = input.readInt()
            // Counts outside 1 to 256 are rejected before the list is allocated.
            require(partCount in 1..256)
            val parts = ArrayList<ArchivePartDescriptor>(partCount)
            repeat(partCount) { index ->
                parts += ArchivePartDescriptor(
                    partNumber = index,
                    sizeBytes = input.readLong(),
                    sha256 = Sha256Digest.parse(input.readUTF()),
                    providerChecksums = mapOf(ProviderChecksumAlgorithm.MD5 to ProviderChecksum(ProviderChecksumAlgorithm.MD5, input.readUTF())),
                )
            }
            // Any trailing byte after the last part invalidates the input.
            require(input.read() == -1)
            // The object id is rebuilt from the stored SHA-256, since encode never writes it.
            LazyObjectSeal(
                fingerprint = fingerprint,
                sequence = sequence,
                plainBytes = plainBytes,
                record = ArchiveObject(
                    objectId = ArchiveObjectId(storedSha.value),
                    compression = compression,
                    storedSizeBytes = storedSize,
                    plainSizeBytes = plainSize,
                    storedSha256 = storedSha,
                    plainSha256 = plainSha,
                ),
                codecVersion = codecVersion,
                parts = parts,
            )
        }
    }
}
