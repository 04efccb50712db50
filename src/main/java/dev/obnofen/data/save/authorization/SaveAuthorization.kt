/*
 * Shared helpers for the authorization checks: a strict parser that accepts only already-canonical
 * absolute paths, lowercase hex encoding and an unmodifiable list snapshot.
 */
package dev.obnofen.data.save.authorization

import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.util.ArrayList
import java.util.Collections

internal fun canonicalAbsolute(raw: String): Path? = try {
    val path = Path.of(raw)
    if (!path.isAbsolute) null else {
        val normalized = path.toAbsolutePath().normalize()
        // Only strings already in normalized form pass; for example "/a/../b" normalizes to "/b",
        // so it yields null.
        normalized.takeIf { raw == it.toString() }
    }
} catch (_: InvalidPathException) {
    null
}

internal fun toHex(bytes: ByteArray): String =
    bytes.joinToString("") { ((it.toInt() and 0xff).toString(16)).padStart(2, '0') }

internal fun <T> immutableCopy(values: Collection<T>): List<T> =
    Collections.unmodifiableList(ArrayList(values))
