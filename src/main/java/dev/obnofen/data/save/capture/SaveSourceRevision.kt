/*
 * Shared capture helpers: a case-insensitive path clash check, the source revision digest, a
 * single metadata revision lookup and overflow-checked summing. The revision digest hashes a fixed
 * tag, the plan subject digests and each file's root, path, size and digest, with both lists
 * sorted first, so the same inputs in any order give the same value.
 */
package dev.obnofen.data.save.capture

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.save.SaveFile
import dev.obnofen.data.save.authorization.AuthorizedSaveScanPlan
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Locale

internal fun hasWindowsPathCollision(paths: Collection<String>): Boolean {
    val seen = LinkedHashSet<String>()
    for (value in paths) {
        // Locale.ROOT keeps lowercasing independent of the device locale; "Save/A.dat" and
        // "save/a.DAT" produce the same key and collide.
        val key = value.lowercase(Locale.ROOT)
        if (!seen.add(key)) return true
    }
    return false
}

internal fun sourceRevisionSha256(
    planDigests: List<Sha256Digest>,
    files: List<SaveFile>,
): Sha256Digest = sourceRevisionFromEntries(
    planDigests,
    files.map {
        SourceRevisionEntry(it.logicalRoot, it.relativePath, it.sizeBytes, it.sha256)
    },
)

// Every text field is length-prefixed so that adjacent fields cannot run into each other.
internal fun sourceRevisionFromEntries(
    planDigests: List<Sha256Digest>,
    files: List<SourceRevisionEntry>,
): Sha256Digest {
    val digest = MessageDigest.getInstance("SHA-256")
    fun updateInt(value: Int) = digest.update(ByteBuffer.allocate(4).putInt(value).array())
    fun updateLong(value: Long) = digest.update(ByteBuffer.allocate(8).putLong(value).array())
    fun updateText(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        updateInt(bytes.size)
        digest.update(bytes)
    }
    updateText("WINNS_SAVE_SOURCE_REVISION")
    val plans = planDigests.sortedBy { it.value }
    // Counts are written before each list, so the point where the plans end and the files begin is
    // fixed.
    updateInt(plans.size)
    plans.forEach { updateText(it.value) }
    // Sorting here makes the digest independent of the order in which files were hashed or stored.
    val canonicalFiles = files.sortedBy { it.relativePath.windowsCollisionKey }
    updateInt(canonicalFiles.size)
    canonicalFiles.forEach { file ->
        updateText(file.logicalRoot.name)
        updateText(file.relativePath.value)
        updateLong(file.sizeBytes)
        updateText(file.sha256.value)
    }
    return Sha256Digest.parse(digest.digest().toHex())
}

internal fun List<AuthorizedSaveScanPlan>.singleMetadataRevision(): Long {
    // Rejects mixed revision groups rather than choosing the first plan's revision.
    return map { it.plan.metadataRevision }.distinct().single()
}

/**
 * Returns null instead of wrapping on overflow; for example, Long.MAX_VALUE plus 1 gives null, and
 * an empty list gives 0.
 */
internal fun safeSum(values: List<Long>): Long? = try {
    values.fold(0L) { total, value -> Math.addExact(total, value) }
} catch (e: ArithmeticException) {
    null
}

private fun ByteArray.toHex(): String =
    joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
