package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.Sha256Digest
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.PosixFilePermission
import java.text.Normalizer

/**
 * An upload whose manifest digest equals this empty-content digest counts as deferred. Restore
 * descriptors never do.
 */
val DEFERRED_UPLOAD_MANIFEST_SHA256: Sha256Digest = Sha256Digest.EMPTY_CONTENT

val GameArchiveOperationDescriptor.hasDeferredUploadManifest: Boolean
    get() = kind == GameArchiveOperationKind.UPLOAD &&
        manifestObjectSha256 == DEFERRED_UPLOAD_MANIFEST_SHA256

/**
 * These numbers are persisted and hashed into slot file stems. Changing one breaks existing
 * records and moves every stem.
 */
internal val GameArchiveOperationKind.wireValue: Int
    get() = when (this) {
        GameArchiveOperationKind.UPLOAD -> 1
        GameArchiveOperationKind.RESTORE -> 2
    }

/**
 * This is the inverse of wireValue. Any other number throws rather than mapping to a default kind.
 */
internal fun Int.toOperationKind(): GameArchiveOperationKind =
    when (this) {
        1 -> GameArchiveOperationKind.UPLOAD
        2 -> GameArchiveOperationKind.RESTORE
        else -> throw IllegalArgumentException("Unknown archive operation kind")
    }

internal fun DataOutputStream.writeBoundedText(
    value: String,
    maximumBytes: Int,
) {
    val bytes = value.toByteArray(Charsets.UTF_8)
    // Empty text is rejected, so a length of 0 is never written and -1 stays free to mean null.
    // The limit counts UTF-8 bytes, not chars, so "é" counts as 2.
    require(bytes.size in 1..maximumBytes)
    writeInt(bytes.size)
    write(bytes)
}

internal fun DataOutputStream.writeNullableBoundedText(
    value: String?,
    maximumBytes: Int,
) {
    if (value == null) {
        // A length of -1 marks null. readBoundedText rejects it, so it cannot read this field
        // directly.
        writeInt(-1)
    } else {
        writeBoundedText(value, maximumBytes)
    }
}

internal fun DataInputStream.readBoundedText(maximumBytes: Int): String {
    val size = readInt()
    // The length is checked before allocating, so a corrupt length cannot force a huge array.
    // Negative and zero lengths fail here.
    require(size in 1..maximumBytes)
    val bytes = ByteArray(size).also { readFully(it) }
    return try {
        // Malformed bytes throw instead of being silently replaced, as a lenient decode would do.
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    } catch (failure: CharacterCodingException) {
        throw IllegalArgumentException("Operation descriptor contains invalid UTF-8", failure)
    }
}

/**
 * Blank text, control characters and non-NFC forms are rejected. This gives each accepted value
 * one byte form, so hashed stems stay stable.
 */
internal fun requireBoundedText(label: String, value: String, maximumBytes: Int) {
    require(
        value.isNotBlank() &&
            value.toByteArray(Charsets.UTF_8).size in 1..maximumBytes
    ) { "$label is invalid" }
    require(value.none(Char::isISOControl)) { "$label contains control characters" }
    require(Normalizer.isNormalized(value, Normalizer.Form.NFC)) {
        "$label must be NFC-normalized"
    }
}

/**
 * NOFOLLOW_LINKS makes a symlink report as itself, so it fails the regular-file check. fileKey is
 * null where the filesystem offers none.
 */
internal fun regularFileIdentity(path: Path): RegularFileIdentity {
    val attributes = Files.readAttributes(
        path,
        BasicFileAttributes::class.java,
        LinkOption.NOFOLLOW_LINKS,
    )
    require(attributes.isRegularFile && !attributes.isSymbolicLink) {
        "Operation record must be a regular non-symbolic file"
    }
    return RegularFileIdentity(
        sizeBytes = attributes.size(),
        lastModifiedMillis = attributes.lastModifiedTime().toMillis(),
        fileKey = attributes.fileKey()?.toString(),
    )
}

internal fun requireSecureDirectory(path: Path) {
    val attributes = Files.readAttributes(
        path,
        BasicFileAttributes::class.java,
        LinkOption.NOFOLLOW_LINKS,
    )
    require(attributes.isDirectory && !attributes.isSymbolicLink) {
        "Operation storage must be a real app-private directory"
    }
}

internal fun createSecureDirectoryIfMissing(path: Path) {
    // Another caller may create the entry between this check and createDirectory.
    // requireSecureDirectory runs on every path, so a pre-existing file or symlink is still
    // rejected.
    if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
        try {
            Files.createDirectory(path)
            // Permissions are applied only when this call created the directory.
            applyOwnerOnlyDirectoryPermissionsBestEffort(path)
        } catch (_: FileAlreadyExistsException) {
            // Created concurrently; the existing entry is validated below.
        }
    }
    requireSecureDirectory(path)
}

internal fun applyOwnerOnlyDirectoryPermissionsBestEffort(path: Path) {
    // runCatching swallows every failure, including filesystems without POSIX permissions.
    runCatching {
        Files.setPosixFilePermissions(
            path,
            setOf(
                PosixFilePermission.OWNER_READ,
                PosixFilePermission.OWNER_WRITE,
                PosixFilePermission.OWNER_EXECUTE,
            ),
        )
    }
}

internal fun applyOwnerOnlyFilePermissionsBestEffort(path: Path) {
    runCatching {
        Files.setPosixFilePermissions(
            path,
            setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
        )
    }
}
