/*
 * Converts an ArchiveManifest to compact UTF-8 JSON and back again. encode walks the manifest's
 * objects, directories and files in list order and nests each file's extents inside its file
 * record. It writes set-valued fields sorted by enum name, so equal sets always produce the same
 * bytes. decode parses a size-bounded root object and compares the stored backup and game ids with
 * the caller's before it reads any record array; it then rebuilds each record and turns names back
 * into enum constants by exact match. The private key sets hold the same field names that encode
 * writes, so adding a field means changing encode, decode and the matching set together.
 */
package dev.obnofen.data.transfer

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import dev.obnofen.core.backup.ArchiveObjectId
import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.archive.ArchiveCompression
import dev.obnofen.core.backup.archive.ArchiveDirectory
import dev.obnofen.core.backup.archive.ArchiveExtent
import dev.obnofen.core.backup.archive.ArchiveFeature
import dev.obnofen.core.backup.archive.ArchiveFile
import dev.obnofen.core.backup.archive.ArchiveLogicalRoot
import dev.obnofen.core.backup.archive.ArchiveManifest
import dev.obnofen.core.backup.archive.ArchiveObject
import dev.obnofen.core.backup.archive.ArchiveWindowsAttribute
import dev.obnofen.core.model.GameId
import java.nio.charset.CharacterCodingException

object ArchiveManifestJson {
    fun encode(manifest: ArchiveManifest): ByteArray {
        val root = JsonObject()
        root.addProperty("schemaVersion", manifest.schemaVersion)
        root.addProperty("formatVersion", manifest.formatVersion)
        root.addProperty("backupId", manifest.backupId.value)
        root.addProperty("gameId", manifest.gameId.value)
        // Sorting by name makes the array independent of the set's iteration order, so two sets
        // with the same members inserted in different orders encode to the same array.
        root.add(
            "requiredFeatures",
            strings(manifest.requiredFeatures.sortedBy { it.name }.map { it.name }),
        )
        root.add(
            "objects",
            JsonArray().apply {
                // Records keep the manifest's list order and are not sorted, unlike the attribute
                // sets, so reordering the list changes the encoded bytes.
                manifest.objects.forEach { item ->
                    add(
                        JsonObject().apply {
                            addProperty("recordVersion", item.recordVersion)
                            addProperty("objectId", item.objectId.value)
                            addProperty("compression", item.compression.name)
                            addProperty("storedSizeBytes", item.storedSizeBytes)
                            addProperty("plainSizeBytes", item.plainSizeBytes)
                            addProperty("storedSha256", item.storedSha256.value)
                            addProperty("plainSha256", item.plainSha256.value)
                        },
                    )
                }
            },
        )
        root.add(
            "directories",
            JsonArray().apply {
                manifest.directories.forEach { item ->
                    add(
                        JsonObject().apply {
                            addProperty("recordVersion", item.recordVersion)
                            addProperty("logicalRoot", item.logicalRoot.name)
                            addProperty("relativePath", item.relativePath.value)
                            // The nullable timestamp is written by addNullableLong and read back
                            // by nullableLong in decode, so the two helpers must agree on how an
                            // absent value is written.
                            addNullableLong("modifiedAtEpochMillis", item.modifiedAtEpochMillis)
                            add(
                                "windowsAttributes",
                                strings(item.windowsAttributes.sortedBy { it.name }.map { it.name }),
                            )
                        },
                    )
                }
            },
        )
        root.add(
            "files",
            JsonArray().apply {
                manifest.files.forEach { item ->
                    add(
                        JsonObject().apply {
                            addProperty("recordVersion", item.recordVersion)
                            addProperty("logicalRoot", item.logicalRoot.name)
                            addProperty("relativePath", item.relativePath.value)
                            addProperty("sizeBytes", item.sizeBytes)
                            addProperty("sha256", item.sha256.value)
                            addNullableLong("modifiedAtEpochMillis", item.modifiedAtEpochMillis)
                            add(
                                "windowsAttributes",
                                strings(item.windowsAttributes.sortedBy { it.name }.map { it.name }),
                            )
                            // Each extent record holds exactly the four fields in EXTENT_KEYS and
                            // no recordVersion. Extents are written in the file's list order.
                            add(
                                "extents",
                                JsonArray().apply {
                                    item.extents.forEach { extent ->
                                        add(
                                            JsonObject().apply {
                                                addProperty("objectId", extent.objectId.value)
                                                addProperty("objectPlainOffset", extent.objectPlainOffset)
                                                addProperty("fileOffset", extent.fileOffset)
                                                addProperty("length", extent.length)
                                            },
                                        )
                                    }
                                },
                            )
                        },
                    )
                }
            },
        )
        root.addProperty("declaredStoredBytes", manifest.declaredStoredBytes)
        root.addProperty("declaredPlainObjectBytes", manifest.declaredPlainObjectBytes)
        root.addProperty("declaredFileBytes", manifest.declaredFileBytes)
        root.addProperty("manifestSha256", manifest.manifestSha256.value)
        // root.toString() gives Gson's compact form with no added whitespace. The bound below
        // counts UTF-8 bytes, not characters, so each non-ASCII character in a path or id uses
        // more than one byte of the budget.
        val bytes = root.toString().toByteArray(Charsets.UTF_8)
        // 16_777_216 is 16 MiB. decode passes the same literal to objectRoot, so the two must
        // change together. If the manifest is too large, this throws IllegalArgumentException and
        // returns nothing.
        require(bytes.size <= 16_777_216) {
            "Encoded archive manifest exceeds the v1 metadata bound"
        }
        return bytes
    }

    /**
     * The annotation only declares the checked exception for Java callers; Kotlin callers are not
     * made to handle it.
     */
    @Throws(CharacterCodingException::class)
    fun decode(
        bytes: ByteArray,
        expectedBackupId: BackupId,
        expectedGameId: GameId,
    ): ArchiveManifest {
        // The root is read with the same 16 MiB byte bound that encode enforces, and the object is
        // then handed to keys() with MANIFEST_KEYS before any field is read.
        val root = StrictArchiveJson.objectRoot(
            bytes,
            16_777_216,
            "Archive manifest",
        ).keys(MANIFEST_KEYS, "Archive manifest")
        val backupId = BackupId(root.string("backupId"))
        val gameId = GameId(root.string("gameId"))
        // Identity is checked before any record array is parsed, so a manifest stored under the
        // wrong backup or game fails early with IllegalArgumentException. Both ids must match; one
        // matching id is not enough.
        require(backupId == expectedBackupId && gameId == expectedGameId) {
            "Archive manifest identity does not match its managed path/index"
        }
        // Collecting into a LinkedHashSet keeps first-seen order and silently merges repeated
        // names into one entry, so a name listed twice gives a one-element set. An unrecognised
        // name throws instead of being skipped.
        val requiredFeatures = root.array("requiredFeatures").mapTo(LinkedHashSet<ArchiveFeature>()) { element ->
            val value = element.strictString("Archive feature")
            // singleOrNull compares names exactly, so matching is case-sensitive, and a spelling
            // that differs only in case counts as unknown.
            ArchiveFeature.entries.singleOrNull { it.name == value }
                ?: throw IllegalArgumentException("Unknown archive feature")
        }
        val objects = root.array("objects").map { element ->
            val item = element.strictObject("Archive object").keys(
                OBJECT_KEYS,
                "Archive object",
            )
            // Every field is looked up by key, so the order of keys inside the JSON object does
            // not matter.
            ArchiveObject(
                recordVersion = item.int("recordVersion"),
                objectId = ArchiveObjectId(item.string("objectId")),
                compression = item.string("compression").let { value ->
                    ArchiveCompression.entries.singleOrNull { it.name == value }
                        ?: throw IllegalArgumentException("Unknown archive compression")
                },
                storedSizeBytes = item.long("storedSizeBytes"),
                plainSizeBytes = item.long("plainSizeBytes"),
                storedSha256 = Sha256Digest.parse(item.string("storedSha256")),
                plainSha256 = Sha256Digest.parse(item.string("plainSha256")),
            )
        }
        // Directory and file records decode logicalRoot and windowsAttributes with the same code
        // written out twice, so the two copies must stay alike.
        val directories = root.array("directories").map { element ->
            val item = element.strictObject("Archive directory").keys(
                DIRECTORY_KEYS,
                "Archive directory",
            )
            ArchiveDirectory(
                recordVersion = item.int("recordVersion"),
                logicalRoot = item.string("logicalRoot").let { value ->
                    ArchiveLogicalRoot.entries.singleOrNull { it.name == value }
                        ?: throw IllegalArgumentException("Unknown archive logical root")
                },
                relativePath = PortableRelativePath.parse(item.string("relativePath")),
                modifiedAtEpochMillis = item.nullableLong("modifiedAtEpochMillis"),
                windowsAttributes = item.array("windowsAttributes")
                    .mapTo(LinkedHashSet<ArchiveWindowsAttribute>()) { attrElement ->
                        val value = attrElement.strictString("Windows attribute")
                        // As with features, repeated attribute names merge into one set entry, and
                        // an unknown name throws.
                        ArchiveWindowsAttribute.entries.singleOrNull { it.name == value }
                            ?: throw IllegalArgumentException("Unknown Windows attribute")
                    },
            )
        }
        // The keys() check uses FILE_KEYS, and the extents nested inside it use EXTENT_KEYS.
        val files = root.array("files").map { element ->
            val item = element.strictObject("Archive file").keys(FILE_KEYS, "Archive file")
            ArchiveFile(
                recordVersion = item.int("recordVersion"),
                logicalRoot = item.string("logicalRoot").let { value ->
                    ArchiveLogicalRoot.entries.singleOrNull { it.name == value }
                        ?: throw IllegalArgumentException("Unknown archive logical root")
                },
                relativePath = PortableRelativePath.parse(item.string("relativePath")),
                sizeBytes = item.long("sizeBytes"),
                sha256 = Sha256Digest.parse(item.string("sha256")),
                extents = item.array("extents").map { extentElement ->
                    val extent = extentElement.strictObject("Archive extent")
                        .keys(EXTENT_KEYS, "Archive extent")
                    ArchiveExtent(
                        objectId = ArchiveObjectId(extent.string("objectId")),
                        objectPlainOffset = extent.long("objectPlainOffset"),
                        fileOffset = extent.long("fileOffset"),
                        length = extent.long("length"),
                    )
                },
                modifiedAtEpochMillis = item.nullableLong("modifiedAtEpochMillis"),
                windowsAttributes = item.array("windowsAttributes")
                    .mapTo(LinkedHashSet<ArchiveWindowsAttribute>()) { attrElement ->
                        val value = attrElement.strictString("Windows attribute")
                        // This lookup is the same one used for directory attributes.
                        ArchiveWindowsAttribute.entries.singleOrNull { it.name == value }
                            ?: throw IllegalArgumentException("Unknown Windows attribute")
                    },
            )
        }
        // The scalar version and total fields are read only here, after every array has parsed, so
        // a bad record is reported before a missing or malformed scalar.
        return ArchiveManifest(
            schemaVersion = root.int("schemaVersion"),
            formatVersion = root.int("formatVersion"),
            backupId = backupId,
            gameId = gameId,
            requiredFeatures = requiredFeatures,
            objects = objects,
            files = files,
            declaredStoredBytes = root.long("declaredStoredBytes"),
            declaredPlainObjectBytes = root.long("declaredPlainObjectBytes"),
            declaredFileBytes = root.long("declaredFileBytes"),
            manifestSha256 = Sha256Digest.parse(root.string("manifestSha256")),
            directories = directories,
        )
    }

    /**
     * These are the twelve properties encode adds to the root object.
     */
    private val MANIFEST_KEYS = setOf(
        "schemaVersion",
        "formatVersion",
        "backupId",
        "gameId",
        "requiredFeatures",
        "objects",
        "directories",
        "files",
        "declaredStoredBytes",
        "declaredPlainObjectBytes",
        "declaredFileBytes",
        "manifestSha256",
    )

    /**
     * These are the seven fields that encode writes for each object record.
     */
    private val OBJECT_KEYS = setOf(
        "recordVersion", "objectId", "compression", "storedSizeBytes", "plainSizeBytes",
        "storedSha256", "plainSha256",
    )

    /**
     * These are the five fields that encode writes for each directory record.
     */
    private val DIRECTORY_KEYS = setOf(
        "recordVersion", "logicalRoot", "relativePath", "modifiedAtEpochMillis", "windowsAttributes",
    )

    /**
     * These are the eight fields of a file record, including the nested extents array.
     */
    private val FILE_KEYS = setOf(
        "recordVersion", "logicalRoot", "relativePath", "sizeBytes", "sha256",
        "modifiedAtEpochMillis", "windowsAttributes", "extents",
    )

    /**
     * Only extent records lack a recordVersion field.
     */
    private val EXTENT_KEYS = setOf("objectId", "objectPlainOffset", "fileOffset", "length")
}
