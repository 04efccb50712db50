/*
 * Puts a schema version in front of each codec payload. Any exception thrown while decoding
 * becomes a RecordDecodeException that carries a repository issue code. AtomicBinaryRecordStore
 * keeps that code when it quarantines the file.
 */
package dev.obnofen.data.backup

import dev.obnofen.core.backup.repository.RepositoryIssueCode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

// Every payload starts with the schema version (currently 1).
internal fun binaryPayload(block: BinaryWriter.() -> Unit): ByteArray {
    val output = ByteArrayOutputStream()
    BinaryWriter(DataOutputStream(output)).apply { int(1); block(); flush() }
    return output.toByteArray()
}

/**
 * Checks the version, runs block, then requires every byte to have been consumed. On a
 * ByteArrayInputStream, available() is the count of unread bytes.
 */
internal fun <T> decodePayload(bytes: ByteArray, block: BinaryReader.() -> T): T {
    return try {
        val stream = ByteArrayInputStream(bytes)
        val reader = BinaryReader(DataInputStream(stream))
        val version = reader.int()
        if (version != 1) {
            throw RecordDecodeException(RepositoryIssueCode.UNSUPPORTED_SCHEMA)
        }
        reader.block().also {
            if (stream.available() != 0) malformed("trailing payload bytes")
        }
    } catch (error: RecordDecodeException) {
        // Already classified, so it is passed on as is instead of being rewrapped by the broader
        // catches below.
        throw error
    } catch (error: IllegalArgumentException) {
        // Messages mentioning "Unsupported" point at a schema mismatch rather than corrupt data.
        val issue = if (error.message?.contains("Unsupported", ignoreCase = true) == true) {
            RepositoryIssueCode.UNSUPPORTED_SCHEMA
        } else {
            RepositoryIssueCode.MALFORMED_RECORD
        }
        throw RecordDecodeException(issue, error)
    } catch (error: Exception) {
        // Any other exception counts as malformed, such as an EOFException from a truncated
        // payload.
        throw RecordDecodeException(RepositoryIssueCode.MALFORMED_RECORD, error)
    }
}

/**
 * The Nothing return type lets callers use it after an elvis operator or as a branch result.
 */
internal fun malformed(reason: String): Nothing {
    throw RecordDecodeException(RepositoryIssueCode.MALFORMED_RECORD, IllegalArgumentException(reason))
}
