/*
 * Keeps a durable per-game marker file holding an index SHA-256 hex string, written in two phases.
 * prepare writes the digest to a synced temp file and atomically renames it to a pending name.
 * commit renames the pending file to the final record. cancelBeforeMutation drops the pending
 * file. contains reports either file, and acceptFresh decides whether a stored record may be
 * replaced. Every public method is synchronized on the instance, and every rename or delete is
 * followed by a directory sync.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.model.GameId
import java.io.FileOutputStream
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

class RemovedCloudArchiveRecords(private val root: Path) {
    /**
     * The parent is synced only when root was newly created. The temp file is synced before the
     * rename, so the pending name never holds partial content. After a successful move, the
     * finally block finds no temp file left.
     */
    @Synchronized fun prepare(gameId: GameId, indexSha256: Sha256Digest) { val createdRoot = !Files.isDirectory(root); Files.createDirectories(root); if (createdRoot) { root.parent.syncDirectory() }; val pending = pendingPath(gameId); val temp = Files.createTempFile(root, ".removing-", ".tmp"); try { FileOutputStream(temp.toFile()).use { it.write(indexSha256.value.toByteArray(Charsets.US_ASCII)); it.fd.sync() }; Files.move(temp, pending, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); root.syncDirectory() } finally { Files.deleteIfExists(temp) } }
    /**
     * Throws if prepare left no pending file for this game.
     */
    @Synchronized fun commit(gameId: GameId) { Files.move(pendingPath(gameId), pathFor(gameId), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); root.syncDirectory() }
    @Synchronized fun cancelBeforeMutation(gameId: GameId) { if (Files.deleteIfExists(pendingPath(gameId))) root.syncDirectory() }
    @Synchronized fun contains(gameId: GameId): Boolean = Files.exists(pathFor(gameId)) || Files.exists(pendingPath(gameId))
    /**
     * Returns true when no record exists, or when the record is a different well-formed digest,
     * which is then deleted. An unreadable record, one that is not 64 lowercase hex characters, or
     * one equal to indexSha256 returns false and is kept.
     */
    @Synchronized fun acceptFresh(gameId: GameId, indexSha256: Sha256Digest): Boolean { if (Files.deleteIfExists(pendingPath(gameId))) root.syncDirectory(); val path = pathFor(gameId); if (!Files.exists(path)) return true; val previous = runCatching { String(Files.readAllBytes(path), Charsets.US_ASCII) }.getOrElse { return false }; if (previous.matches(Regex("[a-f0-9]{64}")) && previous != indexSha256.value) { Files.delete(path); root.syncDirectory(); return true }; return false }
    /**
     * Naming files by the SHA-256 of the UTF-8 id gives every game a fixed-length hex name.
     */
    private fun pathFor(gameId: GameId): Path = root.resolve(Sha256Digest.ofBytes(gameId.value.toByteArray(Charsets.UTF_8)).value + ".removed")
    private fun pendingPath(gameId: GameId): Path = pathFor(gameId).let { it.resolveSibling("${it.fileName}.pending") }
    private fun Path.syncDirectory() {
        FileChannel.open(this, StandardOpenOption.READ).use { it.force(true) }
    }
}
