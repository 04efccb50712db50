/*
 * Converts a GameArchiveOperationDescriptor to and from a checked binary envelope. payload writes
 * the fields in a fixed order with DataOutputStream, and decodePayload reads them back in that
 * same order. Any field added to one side must therefore be added to the other at the same
 * position and gated on formatVersion. encode wraps the payload with a magic prefix, a length and
 * a SHA-256 checksum, and decode verifies all three before parsing.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.provider.ArchiveProviderId
import dev.obnofen.core.backup.provider.GameArchiveNamespace
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.provider.ProviderRequestContext
import dev.obnofen.core.backup.provider.ProviderRequestId
import dev.obnofen.core.model.GameId
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Arrays

internal object GameArchiveOperationDescriptorCodec {
    /**
     * Eight ASCII bytes that open every envelope; decode rejects input whose first eight bytes
     * differ.
     */
    private val magic = byteArrayOf('W'.code.toByte(), 'G'.code.toByte(),
        'A'.code.toByte(), 'O'.code.toByte(), 'P'.code.toByte(),
        'D'.code.toByte(), 'S'.code.toByte(), '1'.code.toByte())

    /**
     * Derived from the payload alone, not the envelope, so the magic and length prefix never
     * affect the digest.
     */
    fun requestSha256(descriptor: GameArchiveOperationDescriptor): Sha256Digest =
        Sha256Digest.ofBytes(payload(descriptor))

    // Envelope layout: magic, payload length, payload, SHA-256 of the payload.
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun encode(descriptor: GameArchiveOperationDescriptor): ByteArray {
        val payload = payload(descriptor)
        // Matches the payload length range that decode accepts.
        require(payload.size in 1..16384)
        val checksum = MessageDigest.getInstance("SHA-256").digest(payload)
        return ByteArrayOutputStream().use { bytes ->
            DataOutputStream(bytes).use { output -> output.write(magic); output.writeInt(payload.size); output.write(payload); output.write(checksum) }
            bytes.toByteArray()
        }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun decode(envelope: ByteArray): GameArchiveOperationDescriptor {
        // The smallest envelope is 8 magic + 4 length + 32 checksum + 1 payload byte = 45, and the
        // largest is 8 + 4 + 16384 + 32 = 16428. The range operator binds more loosely than +, so
        // the bound is 45..16428.
        require(envelope.size in magic.size + Int.SIZE_BYTES + 32 + 1..
            16428)
        val input = ByteArrayInputStream(envelope)
        return DataInputStream(input).use { data ->
            val storedMagic = ByteArray(magic.size); data.readFully(storedMagic)
            require(Arrays.equals(storedMagic, magic))
            val length = data.readInt()
            // A negative or oversized declared length is rejected before any payload array is
            // allocated.
            require(length in 1..16384)
            // Ties the declared length to the real size: a 100-byte payload needs an envelope of
            // exactly 8 + 4 + 100 + 32 = 144 bytes, so truncated or padded input fails.
            require(envelope.size == magic.size + Int.SIZE_BYTES + length + 32)
            val payload = ByteArray(length); data.readFully(payload)
            val checksum = ByteArray(32); data.readFully(checksum)
            require(input.available() == 0)
            val expected = MessageDigest.getInstance("SHA-256").digest(payload)
            // A mismatch between the stored and recomputed digests throws IllegalArgumentException
            // before any field is parsed.
            require(MessageDigest.isEqual(checksum, expected))
            decodePayload(payload)
        }
    }

    /**
     * Field order here is the wire format, and each limit passed to writeBoundedText is repeated
     * as the readBoundedText limit in decodePayload.
     */
    private fun payload(descriptor: GameArchiveOperationDescriptor): ByteArray = ByteArrayOutputStream().use { bytes ->
        DataOutputStream(bytes).use { output ->
            output.writeInt(descriptor.formatVersion)
            output.writeInt(descriptor.kind.wireValue)
            output.writeBoundedText(descriptor.taskId.value, 128)
            output.writeBoundedText(descriptor.backupId.value, 128)
            output.writeBoundedText(descriptor.gameId.value, 64)
            output.writeBoundedText(descriptor.targetId, 1024)
            output.writeBoundedText(descriptor.scope.providerId.value, 128)
            output.writeBoundedText(descriptor.scope.accountOpaqueId, 2048)
            output.writeBoundedText(descriptor.scope.namespace.name, 64)
            output.writeBoundedText(descriptor.rootContext.requestId.value, 128)
            output.writeBoundedText(descriptor.rootContext.idempotencyKey, 192)
            output.writeBoundedText(descriptor.displayName, 1024)
            output.writeLong(descriptor.createdAtEpochMillis)
            output.writeLong(descriptor.completedAtEpochMillis)
            output.writeBoundedText(descriptor.manifestObjectSha256.value, 64)
            // Version 1 payloads end after the manifest digest, so a version 1 descriptor carries
            // no destination on the wire and decodes with it null.
            if (descriptor.formatVersion >= 2) {
                output.writeBoolean(descriptor.restoreDestination != null)
                descriptor.restoreDestination?.also { destination ->
                    output.writeInt(destination.containerId)
                    // Sent as one-character text; decodePayload turns it back into a Char with
                    // single().
                    output.writeBoundedText(destination.driveLetter.toString(), 1)
                    output.writeBoundedText(destination.relativeDestination.value, 4096)
                    // Version 2 omits the scheme, and decodePayload fills in LEGACY_VOLATILE_V1
                    // for it.
                    if (descriptor.formatVersion >= 3) {
                        output.writeInt(destination.bookmarkScheme.wireValue)
                    }
                    output.writeBoundedText(destination.containerRootBookmark.value, 64)
                    output.writeBoundedText(destination.driveRootBookmark.value, 64)
                    output.writeBoundedText(destination.destinationParentBookmark.value, 64)
                }
            }
        }
        // Caps the whole payload at 16384 bytes, even though each field is also bounded
        // separately.
        require(bytes.size() <= 16384)
        bytes.toByteArray()
    }

    @Throws(IOException::class)
    private fun decodePayload(payload: ByteArray): GameArchiveOperationDescriptor =
        DataInputStream(ByteArrayInputStream(payload)).use { data ->
            val formatVersion = data.readInt()
            // The version decides below whether the destination flag and the bookmark scheme are
            // read.
            require(formatVersion in 1..3)
            // Kotlin evaluates arguments in the order they are written, so these reads follow the
            // sequence that payload writes.
            val descriptor = GameArchiveOperationDescriptor(
                kind = data.readInt().toOperationKind(),
                taskId = TransferTaskId(data.readBoundedText(128)),
                backupId = BackupId(data.readBoundedText(128)),
                gameId = GameId(data.readBoundedText(64)),
                targetId = data.readBoundedText(1024),
                scope = ProviderArchiveScope(
                    providerId = ArchiveProviderId(data.readBoundedText(128)),
                    accountOpaqueId = data.readBoundedText(2048),
                    namespace = when (data.readBoundedText(64)) {
                        "WINNS_V1" -> GameArchiveNamespace.WINNS_V1
                        else -> throw IllegalArgumentException("Unknown archive namespace")
                    },
                ),
                rootContext = ProviderRequestContext(
                    requestId = ProviderRequestId(data.readBoundedText(128)),
                    idempotencyKey = data.readBoundedText(192),
                ),
                displayName = data.readBoundedText(1024),
                createdAtEpochMillis = data.readLong(),
                completedAtEpochMillis = data.readLong(),
                manifestObjectSha256 = Sha256Digest.parse(data.readBoundedText(64)),
                restoreDestination = if (formatVersion < 2 || !data.readBoolean()) null else
                    GameArchiveRestoreDestinationBinding(
                        containerId = data.readInt(),
                        driveLetter = data.readBoundedText(1).single(),
                        relativeDestination = PortableRelativePath.parse(data.readBoundedText(4096)),
                        // The scheme is stored before the bookmarks from format version 3 on.
                        bookmarkScheme = if (formatVersion >= 3)
                            RestoreDirectoryBookmarkScheme.fromWireValue(data.readInt())
                        else RestoreDirectoryBookmarkScheme.LEGACY_VOLATILE_V1,
                        containerRootBookmark = Sha256Digest.parse(
                            data.readBoundedText(64)
                        ),
                        driveRootBookmark = Sha256Digest.parse(
                            data.readBoundedText(64)
                        ),
                        destinationParentBookmark = Sha256Digest.parse(
                            data.readBoundedText(64)
                        ),
                    ),
                formatVersion = formatVersion,
            )
            // Leftover bytes mean the payload holds more than this version defines, so it is
            // rejected.
            require(data.available() == 0)
            descriptor
        }
}
