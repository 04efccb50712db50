/*
 * Derives a rule's namespace as the SHA-256 of its UTF-8 id, and drains directory streams into
 * lists.
 */
package dev.obnofen.data.save.scan

import dev.obnofen.core.backup.Sha256Digest
import java.nio.file.DirectoryStream
import java.nio.file.Path

fun ruleNamespace(ruleId: String): String =
    Sha256Digest.ofBytes(ruleId.toByteArray(Charsets.UTF_8)).value

internal fun DirectoryStream<Path>.toList(): List<Path> = buildList { this@toList.forEach(::add) }
