/*
 * Keeps one applied catalog release, meaning its signed envelope plus the time it was applied, as
 * a single canonical JSON file. Saving writes a dot-prefixed temp file, syncs it to disk and moves
 * it over the target atomically, so readers see either the old file or the new one. Loading
 * returns null for a missing, unparsable or invalid file instead of throwing.
 */
package dev.obnofen.data.catalog

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class FileCatalogReleaseStore(
    private val directory: File,
    private val fileName: String = "catalog_release.json"
) : CatalogReleaseStore {
    private val targetFile = File(directory, fileName)
    /**
     * The temp file sits in the same directory as the target, since an atomic move generally
     * cannot cross file systems.
     */
    private val tempFile = File(directory, ".$fileName.tmp")

    override fun loadReleaseState(): StoredReleaseState? {
        if (!targetFile.exists()) return null
        return try {
            val content = targetFile.readText(Charsets.UTF_8)
            val map = CanonicalJson.parse(content) as? Map<*, *> ?: return null
            deserializeState(map)
        } catch (_: Exception) {
            null
        }
    }

    override fun saveReleaseState(state: StoredReleaseState) {
        // Create parent directories if they do not exist
        if (!directory.exists()) {
            // A false result from mkdirs is accepted when the directory exists anyway, for example
            // when another process created it in between.
            if (!directory.mkdirs() && !directory.isDirectory) {
                throw IllegalStateException("Failed to create catalog release directory ${directory.absolutePath}")
            }
        }

        // Serialize state to strict v2
        val map = serializeState(state)
        val canonicalJson = CanonicalJson.canonicalize(map)

        // 1. Write to temp file
        FileOutputStream(tempFile).use { fos ->
            fos.write(canonicalJson.toByteArray(Charsets.UTF_8))
            fos.flush()
            // Forcing the bytes to storage before the move keeps the renamed file from pointing at
            // data still held only in buffers.
            fos.fd.sync()
        }

        // 2. Promote temp file to target file via atomic move
        try {
            Files.move(
                tempFile.toPath(),
                targetFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } catch (e: Exception) {
            throw IOException("Failed to atomically promote catalog release staging file to ${targetFile.absolutePath}", e)
        }
    }

    private fun serializeState(state: StoredReleaseState): Map<String, Any?> = mapOf(
        "formatVersion" to 2,
        "appliedAtEpochMillis" to state.appliedAtEpochMillis,
        "releaseEnvelope" to state.releaseEnvelope.toPersistedMap()
    )

    private fun deserializeState(map: Map<*, *>): StoredReleaseState {
        // A file without formatVersion is read as version 1. A value such as 3 fails the require,
        // and loadReleaseState turns that into null.
        val formatVersion = (map["formatVersion"] as? Number)?.toInt() ?: 1
        require(formatVersion in 1..2) { "Unsupported or legacy catalog cache format" }
        val envelopeMap = map["releaseEnvelope"] as? Map<*, *>
            ?: throw IllegalArgumentException("Catalog cache does not contain a signed release envelope")

        // Only schemaVersion and releaseType have defaults, 1 and "catalog". The other five fields
        // must be strings, or the load fails.
        val envelope = ReleaseEnvelope(
            schemaVersion = (envelopeMap["schemaVersion"] as? Number)?.toInt() ?: 1,
            releaseType = (envelopeMap["releaseType"] as? String) ?: "catalog",
            domain = envelopeMap.requiredString("domain"),
            algorithm = envelopeMap.requiredString("algorithm"),
            keyId = envelopeMap.requiredString("keyId"),
            signature = envelopeMap.requiredString("signature"),
            payloadJson = envelopeMap.requiredString("payloadJson")
        )

        return StoredReleaseState(
            releaseEnvelope = envelope,
            appliedAtEpochMillis = (map["appliedAtEpochMillis"] as? Number)?.toLong() ?: 0L
        )
    }

    private fun ReleaseEnvelope.toPersistedMap(): Map<String, Any?> = mapOf(
        "schemaVersion" to schemaVersion,
        "releaseType" to releaseType,
        "domain" to domain,
        "algorithm" to algorithm,
        "keyId" to keyId,
        "signature" to signature,
        "payloadJson" to payloadJson
    )

    private fun Map<*, *>.requiredString(key: String): String =
        this[key] as? String ?: throw IllegalArgumentException("Catalog cache field '$key' is missing or not a string")
}
