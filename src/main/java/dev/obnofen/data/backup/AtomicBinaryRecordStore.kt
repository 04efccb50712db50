package dev.obnofen.data.backup

import dev.obnofen.core.backup.repository.RepositoryIssueCode
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

internal fun DataInputStream.readBoundedText(maxBytes: Int): String {
    val length = readInt()
    // The length is checked before allocating, so a corrupt prefix cannot request a huge array.
    if (length !in 0..maxBytes) throw RecordDecodeException(RepositoryIssueCode.INTEGRITY_FAILED)
    val bytes = ByteArray(length)
    readFully(bytes)
    return try {
        // A fresh decoder reports bad bytes instead of substituting replacement characters, so
        // they surface as integrity failures.
        StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    } catch (error: Exception) {
        throw RecordDecodeException(RepositoryIssueCode.INTEGRITY_FAILED, error)
    }
}

internal fun DataOutputStream.writeBoundedText(value: String, maxBytes: Int) {
    val bytes = value.toByteArray(Charsets.UTF_8)
    // The limit counts UTF-8 bytes, not characters; the reader must be given the same maxBytes.
    require(bytes.size <= maxBytes) { "Envelope text is too large" }
    writeInt(bytes.size)
    write(bytes)
}
