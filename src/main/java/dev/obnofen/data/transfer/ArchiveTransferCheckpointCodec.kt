/*
 * Turns an ArchiveObjectTransferCheckpoint into a self-checking byte envelope and back. encode
 * gets the payload bytes from payload(), hashes them with SHA-256 and frames them. decode checks
 * the envelope size, header, length, trailing bytes and hash, then decodePayload rebuilds the
 * checkpoint. The payload is a fixed sequence of DataOutputStream fields. Each write helper has a
 * read helper that must consume the same fields in the same order, and a boolean presence flag
 * comes before each optional section. Malformed input fails with IllegalArgumentException from
 * require or enumByName, or with an IOException from the streams.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.provider.ArchiveProviderId
import dev.obnofen.core.backup.provider.ArchiveUploadSessionCheckpoint
import dev.obnofen.core.backup.provider.GameArchiveNamespace
import dev.obnofen.core.backup.provider.OpaqueProviderToken
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.provider.ProviderChecksum
import dev.obnofen.core.backup.provider.ProviderChecksumAlgorithm
import dev.obnofen.core.backup.provider.ProviderObjectVersion
import dev.obnofen.core.backup.provider.ProviderRequestContext
import dev.obnofen.core.backup.provider.ProviderRequestId
import dev.obnofen.core.backup.provider.RemoteArchiveObject
import dev.obnofen.core.backup.provider.RemoteSha256Evidence

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest

internal object ArchiveTransferCheckpointCodec {
    /**
     * Fixed eight-byte header. encode writes it first, and decode reads magic.size bytes and
     * compares them byte for byte before reading the length.
     */
    private val magic = byteArrayOf(
        0x57.toByte(),
        0x4E.toByte(),
        0x53.toByte(),
        0x41.toByte(),
        0x54.toByte(),
        0x43.toByte(),
        0x01,
        0x00
    )
    /**
     * Payload ceiling of 131072 bytes. payload() refuses to produce more, and decode refuses a
     * larger length field.
     */
    private const val MaxPayloadBytes = 128 * 1024
    /**
     * Largest valid envelope: 8 header bytes, a 4-byte length, the payload and a 32-byte SHA-256,
     * which gives 8 + 4 + 131072 + 32 = 131116 bytes.
     */
    private const val MaxEnvelopeBytes = 8 + 4 + MaxPayloadBytes + 32

    // Envelope layout: magic, payload length, payload, SHA-256 of the payload.
    fun encode(checkpoint: ArchiveObjectTransferCheckpoint): ByteArray {
        // payload() already enforces MaxPayloadBytes, so an oversized checkpoint fails here before
        // anything is framed.
        val payload = payload(checkpoint)
        // The hash covers only the payload bytes, not the header or the length field.
        val digest = MessageDigest.getInstance("SHA-256").digest(payload)
        return ByteArrayOutputStream().use { buffer ->
            DataOutputStream(buffer).use { output ->
                output.write(magic)
                output.writeInt(payload.size)
                output.write(payload)
                output.write(digest)
            }
            // Read after the inner use block has closed and flushed the DataOutputStream; closing
            // a ByteArrayOutputStream leaves its contents readable.
            buffer.toByteArray()
        }
    }

    fun decode(envelope: ByteArray): ArchiveObjectTransferCheckpoint {
        // Rejects oversized input before any parsing or allocation.
        require(envelope.size <= MaxEnvelopeBytes)
        DataInputStream(ByteArrayInputStream(envelope)).use { input ->
            val readMagic = ByteArray(magic.size)
            input.readFully(readMagic)
            require(readMagic.contentEquals(magic))
            val length = input.readInt()
            // Bounds the declared length before ByteArray(length) allocates it. Zero or negative
            // values fail, and a real payload is never empty because it always starts with the
            // schema int.
            require(length in 1..MaxPayloadBytes)
            val payload = ByteArray(length)
            // readFully throws EOFException if the envelope is shorter than the declared length.
            input.readFully(payload)
            val expected = ByteArray(32)
            input.readFully(expected)
            // Any byte after the digest invalidates the envelope, so its size must be exactly 8 +
            // 4 + length + 32. A 500-byte payload therefore means an envelope of exactly 544
            // bytes.
            require(input.read() == -1)
            val actual = MessageDigest.getInstance("SHA-256").digest(payload)
            // Compares the stored hash with the recomputed one, so any change to the payload bytes
            // is caught here before decodePayload runs.
            require(MessageDigest.isEqual(expected, actual))
            return decodePayload(payload)
        }
    }

    /**
     * Field order is the format. Adding, removing or reordering a write requires the same change
     * in decodePayload, or every later field is read from the wrong offset. writeUTF stores
     * modified UTF-8 behind a two-byte length, so a string over 65535 encoded bytes throws
     * UTFDataFormatException.
     */
    fun payload(checkpoint: ArchiveObjectTransferCheckpoint): ByteArray {
        val bytes = ByteArrayOutputStream().use { buffer ->
            DataOutputStream(buffer).use { output ->
                output.writeInt(checkpoint.schemaVersion)
                output.writeUTF(checkpoint.taskId.value)
                output.writeUTF(checkpoint.direction.name)
                output.writeUTF(checkpoint.providerId.value)
                // Only the account and namespace of the scope are written. On decode, its
                // providerId comes from the top-level providerId.
                output.writeUTF(checkpoint.scope.accountOpaqueId)
                output.writeUTF(checkpoint.scope.namespace.name)
                output.writeUTF(checkpoint.context.requestId.value)
                output.writeUTF(checkpoint.context.idempotencyKey)
                output.writeUTF(checkpoint.localBindingId)
                output.writeUTF(checkpoint.objectKey.value)
                output.writeLong(checkpoint.sizeBytes)
                output.writeUTF(checkpoint.sha256.value)
                output.writeUTF(checkpoint.phase.name)
                output.writeLong(checkpoint.unitBytes)
                output.writeLong(checkpoint.confirmedBytes)
                output.writeLong(checkpoint.highWaterBytes)
                // The count precedes the digests so the reader knows how many strings follow.
                // decodePayload accepts at most 1_000_000.
                output.writeInt(checkpoint.confirmedUnitSha256.size)
                checkpoint.confirmedUnitSha256.forEach { output.writeUTF(it.value) }
                writeUploadSession(output, checkpoint.uploadSession)
                writeRemote(output, checkpoint.remoteObject)
                output.writeLong(checkpoint.revision)
                output.writeLong(checkpoint.updatedAtEpochMillis)
            }
            buffer.toByteArray()
        }
        // Checked after serialization, so the limit applies to the real encoded size.
        require(bytes.size <= MaxPayloadBytes)
        return bytes
    }

    /**
     * The constructor call uses named arguments, so its order is free, but the reads above it must
     * follow the write order in payload(). schemaVersion is passed through without any check here.
     */
    private fun decodePayload(payload: ByteArray): ArchiveObjectTransferCheckpoint {
        DataInputStream(ByteArrayInputStream(payload)).use { input ->
            val schemaVersion = input.readInt()
            val taskId = TransferTaskId(input.readUTF())
            // Enums are stored by name. Renaming a constant makes checkpoints that hold the old
            // name fail to decode.
            val direction = enumByName<ArchiveObjectTransferDirection>(input.readUTF())
            val providerId = ArchiveProviderId(input.readUTF())
            val scope = ProviderArchiveScope(
                providerId = providerId,
                accountOpaqueId = input.readUTF(),
                namespace = enumByName<GameArchiveNamespace>(input.readUTF())
            )
            val context = ProviderRequestContext(
                requestId = ProviderRequestId(input.readUTF()),
                idempotencyKey = input.readUTF()
            )
            val localBindingId = input.readUTF()
            val objectKey = PortableRelativePath.parse(input.readUTF())
            val sizeBytes = input.readLong()
            val sha256 = Sha256Digest.parse(input.readUTF())
            val phase = enumByName<ArchiveObjectTransferPhase>(input.readUTF())
            val unitBytes = input.readLong()
            val confirmedBytes = input.readLong()
            val highWaterBytes = input.readLong()
            val digestCount = input.readInt()
            // Bounds the count before List allocates and reads that many entries.
            require(digestCount in 0..1_000_000)
            val confirmedUnits = List(digestCount) {
                Sha256Digest.parse(input.readUTF())
            }
            val uploadSession = readUploadSession(input)
            val remote = readRemote(input)
            val revision = input.readLong()
            val updatedAt = input.readLong()
            // The payload must be consumed exactly, so leftover bytes are rejected.
            require(input.read() == -1)
            return ArchiveObjectTransferCheckpoint(
                direction = direction,
                providerId = providerId,
                scope = scope,
                context = context,
                localBindingId = localBindingId,
                objectKey = objectKey,
                sizeBytes = sizeBytes,
                sha256 = sha256,
                phase = phase,
                unitBytes = unitBytes,
                confirmedBytes = confirmedBytes,
                highWaterBytes = highWaterBytes,
                confirmedUnitSha256 = confirmedUnits,
                uploadSession = uploadSession,
                remoteObject = remote,
                revision = revision,
                updatedAtEpochMillis = updatedAt,
                schemaVersion = schemaVersion,
                taskId = taskId
            )
        }
    }

    /**
     * Writes a presence flag, then the session fields. As in payload(), the scope's providerId is
     * not written separately.
     */
    private fun writeUploadSession(
        output: DataOutputStream,
        session: ArchiveUploadSessionCheckpoint?
    ) {
        output.writeBoolean(session != null)
        if (session == null) return
        output.writeUTF(session.providerId.value)
        output.writeUTF(session.scope.accountOpaqueId)
        output.writeUTF(session.scope.namespace.name)
        output.writeUTF(session.objectKey.value)
        output.writeLong(session.sizeBytes)
        output.writeUTF(session.sha256.value)
        output.writeInt(session.totalPartCount)
        output.writeInt(session.confirmedPartNumbers.size)
        session.confirmedPartNumbers.forEach(output::writeInt)
        // The resume token is stored as a plain string inside the payload, read back as
        // OpaqueProviderToken and passed as resumeToken.
        output.writeUTF(session.tokenForProviderAdapter().value)
    }

    private fun readUploadSession(input: DataInputStream): ArchiveUploadSessionCheckpoint? {
        if (!input.readBoolean()) return null
        val providerId = ArchiveProviderId(input.readUTF())
        val scope = ProviderArchiveScope(
            providerId = providerId,
            accountOpaqueId = input.readUTF(),
            namespace = enumByName<GameArchiveNamespace>(input.readUTF())
        )
        val objectKey = PortableRelativePath.parse(input.readUTF())
        val sizeBytes = input.readLong()
        val sha256 = Sha256Digest.parse(input.readUTF())
        val totalParts = input.readInt()
        val confirmedCount = input.readInt()
        // A negative totalParts makes 0..totalParts empty and fails. The confirmed part numbers
        // themselves are not range-checked.
        require(confirmedCount in 0..totalParts && totalParts <= 1_000_000)
        val confirmed = List(confirmedCount) { input.readInt() }
        val token = OpaqueProviderToken(input.readUTF())
        return ArchiveUploadSessionCheckpoint(
            providerId = providerId,
            scope = scope,
            objectKey = objectKey,
            sizeBytes = sizeBytes,
            sha256 = sha256,
            totalPartCount = totalParts,
            confirmedPartNumbers = confirmed,
            resumeToken = token
        )
    }

    /**
     * Layout: a presence flag, then a second flag for the optional sha256 before its value.
     */
    private fun writeRemote(output: DataOutputStream, remote: RemoteArchiveObject?) {
        output.writeBoolean(remote != null)
        if (remote == null) return
        output.writeUTF(remote.objectKey.value)
        output.writeLong(remote.sizeBytes)
        output.writeBoolean(remote.sha256 != null)
        remote.sha256?.let { output.writeUTF(it.value) }
        output.writeUTF(remote.sha256Evidence.name)
        writeChecksums(output, remote.providerChecksums)
        output.writeUTF(remote.version.value)
        output.writeLong(remote.modifiedAtEpochMillis)
    }

    private fun readRemote(input: DataInputStream): RemoteArchiveObject? {
        if (!input.readBoolean()) return null
        // Kotlin evaluates named arguments in source order, so the order of these arguments is the
        // read order. Reordering them breaks decoding even though the constructor would accept any
        // order.
        return RemoteArchiveObject(
            objectKey = PortableRelativePath.parse(input.readUTF()),
            sizeBytes = input.readLong(),
            sha256 = if (input.readBoolean()) Sha256Digest.parse(input.readUTF()) else null,
            sha256Evidence = enumByName<RemoteSha256Evidence>(input.readUTF()),
            providerChecksums = readChecksums(input),
            version = ProviderObjectVersion(input.readUTF()),
            modifiedAtEpochMillis = input.readLong()
        )
    }

    private fun writeChecksums(
        output: DataOutputStream,
        checksums: Map<ProviderChecksumAlgorithm, ProviderChecksum>
    ) {
        // Sorting by algorithm name makes the output independent of map iteration order, so equal
        // maps always encode to the same bytes.
        val entries = checksums.entries.sortedBy { it.key.name }
        output.writeInt(entries.size)
        entries.forEach {
            output.writeUTF(it.key.name)
            output.writeUTF(it.value.lowercaseHex)
        }
    }

    private fun readChecksums(
        input: DataInputStream
    ): Map<ProviderChecksumAlgorithm, ProviderChecksum> {
        val count = input.readInt()
        // There can be at most one entry per algorithm, so the count cannot exceed the number of
        // enum constants.
        require(count in 0..ProviderChecksumAlgorithm.entries.size)
        return buildMap {
            repeat(count) {
                val algorithm = enumByName<ProviderChecksumAlgorithm>(input.readUTF())
                val checksum = ProviderChecksum(algorithm, input.readUTF())
                // put returns the previous value, so a repeated algorithm name is rejected instead
                // of silently overwriting the first entry.
                require(put(algorithm, checksum) == null)
            }
        }
    }

    /**
     * Requires an exact, case-sensitive name match. The exception message does not include the
     * rejected value.
     */
    private inline fun <reified T : Enum<T>> enumByName(value: String): T =
        enumValues<T>().singleOrNull { it.name == value }
            ?: throw IllegalArgumentException("Unknown checkpoint enum")
}
