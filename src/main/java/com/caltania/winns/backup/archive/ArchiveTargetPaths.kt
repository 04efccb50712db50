/*
 * Helpers for archive targets: a lowercase SHA-256 hex digest of UTF-8 text, a walk up to the
 * nearest path that exists, and a check that a shortcut file name is a single NFC-normalized
 * .desktop name.
 */
package com.caltania.winns.backup.archive

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale

internal fun sha256(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(Locale.ROOT, it.toInt() and 0xff) }

/**
 * Walks up the parents until one exists, without following links; throws IllegalArgumentException
 * if even the root is absent.
 */
fun nearestExistingAncestor(path: Path): Path {
    var candidate = path.toAbsolutePath().normalize()
    while (!Files.exists(candidate, LinkOption.NOFOLLOW_LINKS)) {
        candidate = requireNotNull(candidate.parent) { "No existing path ancestor" }
    }
    return candidate
}

internal fun isSafeDesktopFileName(value: String): Boolean =
    value.endsWith(".desktop") &&
        value.length in 9..255 &&
        value.toByteArray(Charsets.UTF_8).size <= 255 &&
        value != "." && value != ".." &&
        '/' !in value && '\\' !in value &&
        value.none { it.isISOControl() } &&
        Normalizer.isNormalized(value, Normalizer.Form.NFC)
