/*
 * Stores each catalog game entry as its own canonical JSON file, named after a sanitized form of
 * the game id. Reads turn a missing or unparsable file into null, and listing all entries skips
 * such files. Saves write a dot-prefixed temp file, sync it and move it atomically over the
 * target, raising IOException on failure.
 */
package dev.obnofen.data.catalog

import dev.obnofen.core.domain.catalog.CatalogGameEntry
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class FileGameMetadataStore(private val directory: File) : GameMetadataStore {
    init {
        if (!directory.exists()) {
            directory.mkdirs()
        }
    }

    override fun load(gameId: String): CatalogGameEntry? {
        val file = File(directory, fileNameFor(gameId))
        if (!file.exists()) return null
        return try {
            val map = CanonicalJson.parse(file.readText(StandardCharsets.UTF_8)) as? Map<*, *> ?: return null
            map.toCatalogEntryOrNull()
        } catch (_: Exception) {
            null
        }
    }

    override fun loadAll(): List<CatalogGameEntry> {
        if (!directory.exists() || !directory.isDirectory) return emptyList()
        // Dot-prefixed names are excluded, so leftover temp files are never read as entries. A
        // null from listFiles, as on an I/O error, gives an empty list.
        return directory.listFiles { file -> file.isFile && file.name.endsWith(".json") && !file.name.startsWith(".") }
            ?.mapNotNull { file ->
                try {
                    val map = CanonicalJson.parse(file.readText(StandardCharsets.UTF_8)) as? Map<*, *>
                    map?.toCatalogEntryOrNull()
                } catch (_: Exception) {
                    null
                }
            } ?: emptyList()
    }

    override fun save(entry: CatalogGameEntry) {
        // Entries with a blank id are dropped without being written.
        if (entry.gameId.isBlank()) return
        if (!directory.exists()) directory.mkdirs()
        val fileName = fileNameFor(entry.gameId)
        val targetFile = File(directory, fileName)
        val tempFile = File(directory, ".$fileName.tmp")
        
        val map = entry.toPersistedMap()
        val canonicalJson = CanonicalJson.canonicalize(map)

        try {
            FileOutputStream(tempFile).use { fos ->
                fos.write(canonicalJson.toByteArray(StandardCharsets.UTF_8))
                fos.flush()
                fos.fd.sync()
            }
            Files.move(
                tempFile.toPath(),
                targetFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } catch (error: Exception) {
            // The partial temp file is removed before the error is rethrown.
            if (tempFile.exists()) {
                tempFile.delete()
            }
            throw IOException("Failed to atomically save game metadata for ${entry.gameId}", error)
        }
    }

    private fun fileNameFor(gameId: String): String {
        // Every character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so "a/b:1" maps to "a_b_1.json". Ids that differ only in such characters
        // share one file.
        val safeName = gameId.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        return "$safeName.json"
    }
}
