package dev.obnofen.data.backup

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.game.GameArtworkReference
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

/**
 * Desktop file-system artwork store. Blobs live at `<root>/<contentSha256>.<extension>`; any
 * missing, non-regular, symlinked or wrongly sized blob fails closed (`resolveUri` returns null).
 * This class only resolves blobs and never writes them.
 */
class FileGameArtworkStore(root: Path) {

    /**
     * Normalised once so every blob path is resolved against the same absolute root.
     */
    private val root: Path = root.toAbsolutePath().normalize()
    private val lock = Any()

    /** The verified `file:` URI for [reference]'s blob, or null when it fails on-disk
     * verification. Failures never throw — a broken/corrupt store degenerates to "no artwork". */
    fun resolveUri(reference: GameArtworkReference): String? = synchronized(lock) {
        runCatching {
            // Runs on every call and may create the root, so the symlink and directory checks
            // apply to whatever is there now.
            requireSafeRoot()
            // Only type and size are checked here; the blob's bytes are not read or hashed.
            pathFor(reference).takeIf { verifiedFile(it, reference, verifyDigest = false) }
                ?.toUri()?.toString()
        }.getOrNull()
    }

    private fun pathFor(reference: GameArtworkReference): Path =
        root.resolve("${reference.contentSha256.value}.${reference.mediaType.fileExtension}")

    private fun requireSafeRoot() {
        Files.createDirectories(root)
        require(!Files.isSymbolicLink(root)) { "Artwork root cannot be a symlink" }
        require(Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) { "Artwork root is not a directory" }
    }

    /**
     * NOFOLLOW_LINKS makes a symlinked blob fail, and && means bytes are hashed only once the size
     * matches.
     */
    private fun verifiedFile(path: Path, reference: GameArtworkReference, verifyDigest: Boolean): Boolean =
        Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) &&
            Files.size(path) == reference.sizeBytes &&
            (!verifyDigest || Sha256Digest.ofBytes(Files.readAllBytes(path)) == reference.contentSha256)
}
