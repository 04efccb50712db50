/*
 * Converts a game's archive card index to and from compact UTF-8 JSON, capped at 1,048,576 bytes
 * in both directions. encode writes every field and uses explicit JSON null for absent digests and
 * absent artwork. decode is the strict counterpart. It rejects invalid UTF-8, then runs a
 * streaming pass that rejects duplicate names, trailing content and excessive nesting or token
 * counts. It then parses the text into a tree and requires each object to hold exactly its
 * expected key set. Integers must be canonical unsigned decimals, enum names must match exactly,
 * and the decoded game id must equal the caller's expected id.
 */
package dev.obnofen.data.transfer

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.game.CloudArchiveState
import dev.obnofen.core.backup.game.GameArchiveArtworkReference
import dev.obnofen.core.backup.game.GameArchiveCardIndex
import dev.obnofen.core.backup.game.GameArchiveCardVersion
import dev.obnofen.core.backup.game.GameArtworkMediaType
import dev.obnofen.core.model.GameId
import java.io.StringReader
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

internal object GameArchiveCardIndexJson {
    /**
     * Accepts 0 or a digit run with no leading zero, and rejects signs, fractions, exponents and
     * forms such as 007 or 1e3, so each number has only one accepted spelling.
     */
    private val UNSIGNED_INTEGER = Regex("0|[1-9][0-9]*")
    /**
     * requireKeys compares against this whole set, so a missing or extra top-level key fails
     * decoding.
     */
    private val ROOT_KEYS = setOf(
        "schemaVersion",
        "gameId",
        "displayName",
        "revision",
        "archives",
        "artwork",
        "indexDigest",
    )
    /**
     * Exact key set for each element of the archives array.
     */
    private val ARCHIVE_KEYS = setOf(
        "recordVersion",
        "backupId",
        "state",
        "storedBytes",
        "updatedAtEpochMillis",
        "manifestSha256",
        "completionSha256",
    )
    /**
     * Exact key set for a non-null artwork object.
     */
    private val ARTWORK_KEYS = setOf(
        "recordVersion",
        "objectKey",
        "contentSha256",
        "sizeBytes",
        "mediaType",
    )

    /**
     * The size check runs after serialisation, so an oversized index throws here instead of
     * producing bytes that decode would refuse.
     */
    fun encode(index: GameArchiveCardIndex): ByteArray {
        val root = JsonObject()
        root.addProperty("schemaVersion", index.schemaVersion)
        root.addProperty("gameId", index.gameId.value)
        root.addProperty("displayName", index.displayName)
        root.addProperty("revision", index.revision)
        val archives = JsonArray()
        index.archives.forEach { version ->
            val value = JsonObject()
            value.addProperty("recordVersion", version.recordVersion)
            value.addProperty("backupId", version.backupId.value)
            // The enum name is stored, and decode matches it back by exact name.
            value.addProperty("state", version.state.name)
            value.addProperty("storedBytes", version.storedBytes)
            value.addProperty("updatedAtEpochMillis", version.updatedAtEpochMillis)
            // Absent digests are written as explicit null rather than omitted, because decode
            // requires every archive key to be present.
            value.addNullable("manifestSha256", version.manifestSha256?.value)
            value.addNullable("completionSha256", version.completionSha256?.value)
            archives.add(value)
        }
        root.add("archives", archives)
        val artwork = index.artwork?.let { reference ->
            JsonObject().also { value ->
                value.addProperty("recordVersion", reference.recordVersion)
                value.addProperty("objectKey", reference.objectKey.value)
                value.addProperty("contentSha256", reference.contentSha256.value)
                value.addProperty("sizeBytes", reference.sizeBytes)
                value.addProperty("mediaType", reference.mediaType.name)
            }
        }
        // Missing artwork is likewise kept as a null-valued key, so the root still has all of
        // ROOT_KEYS.
        root.add("artwork", artwork ?: JsonNull.INSTANCE)
        root.addProperty("indexDigest", index.indexDigest.value)
        val bytes = root.toString().toByteArray(StandardCharsets.UTF_8)
        require(bytes.size <= 1_048_576) { "Encoded card index exceeds its format bound" }
        return bytes
    }

    /**
     * Fails with IllegalArgumentException on any structural or format violation. Invalid UTF-8
     * fails earlier, through the decoder, before any JSON handling.
     */
    fun decode(bytes: ByteArray, expectedGameId: GameId): GameArchiveCardIndex {
        require(bytes.isNotEmpty() && bytes.size <= 1_048_576) { "Card index byte size is invalid" }
        // REPORT makes malformed or unmappable input throw instead of silently substituting
        // replacement characters.
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        val text = decoder.decode(ByteBuffer.wrap(bytes)).toString()
        // The strict pre-pass and the tree parse share one catch, so any syntax or limit failure
        // surfaces as the same IllegalArgumentException.
        val element = try {
            requireStrictUniqueJson(text)
            // The tree parse runs only after the streaming pass has confirmed unique names and
            // bounded size.
            JsonParser.parseString(text)
        } catch (e: Exception) {
            throw IllegalArgumentException("Card index is not strict JSON")
        }
        require(element.isJsonObject) { "Card index root must be an object" }
        val root = element.asJsonObject.requireKeys(ROOT_KEYS)
        val gameId = GameId(root.requiredString("gameId"))
        // Rejects an index whose content names a different game than the one the caller expects.
        require(gameId == expectedGameId) { "Card index game identity does not match its managed path" }
        val archiveElement = root.requiredField("archives")
        // At most 10,000 archive entries are allowed, and each entry is checked for its exact key
        // set before conversion.
        require(archiveElement.isJsonArray && archiveElement.asJsonArray.size() <= 10_000) {
            "Card index archive list is invalid"
        }
        val archives = archiveElement.asJsonArray.map { item ->
            require(item.isJsonObject) { "Card archive entry must be an object" }
            val value = item.asJsonObject.requireKeys(ARCHIVE_KEYS)
            GameArchiveCardVersion(
                recordVersion = value.readInt("recordVersion"),
                backupId = BackupId(value.requiredString("backupId")),
                state = value.requiredString("state").let { stored ->
                    CloudArchiveState.values().singleOrNull { it.name == stored }
                        ?: throw IllegalArgumentException("Unknown archive state")
                },
                storedBytes = value.readLong("storedBytes"),
                updatedAtEpochMillis = value.readLong("updatedAtEpochMillis"),
                manifestSha256 = value.nullableString("manifestSha256")?.let(Sha256Digest::parse),
                completionSha256 = value.nullableString("completionSha256")?.let(Sha256Digest::parse),
            )
        }
        val artworkElement = root.requiredField("artwork")
        // The artwork key must exist, but its value may be JSON null, which decodes to no artwork.
        val artwork = if (artworkElement is JsonNull) {
            null
        } else {
            require(artworkElement.isJsonObject) { "Card artwork must be an object or null" }
            val value = artworkElement.asJsonObject.requireKeys(ARTWORK_KEYS)
            GameArchiveArtworkReference(
                recordVersion = value.readInt("recordVersion"),
                objectKey = PortableRelativePath.parse(value.requiredString("objectKey")),
                contentSha256 = Sha256Digest.parse(value.requiredString("contentSha256")),
                sizeBytes = value.readLong("sizeBytes"),
                mediaType = value.requiredString("mediaType").let { stored ->
                    GameArtworkMediaType.values().singleOrNull { it.name == stored }
                        ?: throw IllegalArgumentException("Unknown artwork media type")
                },
            )
        }
        // The remaining root fields are read here. requireKeys has already ensured they exist, so
        // only their type or format can still fail.
        return GameArchiveCardIndex(
            schemaVersion = root.readInt("schemaVersion"),
            gameId = gameId,
            displayName = root.requiredString("displayName"),
            revision = root.readLong("revision"),
            archives = archives,
            artwork = artwork,
            indexDigest = Sha256Digest.parse(root.requiredString("indexDigest")),
        )
    }

    /**
     * Set equality catches both missing and unexpected fields in one comparison.
     */
    private fun JsonObject.requireKeys(expected: Set<String>): JsonObject {
        require(keySet() == expected) { "Card index contains missing or unknown fields" }
        return this
    }

    private fun JsonObject.requiredField(name: String): JsonElement =
        get(name) ?: throw IllegalArgumentException("Card index field is missing")

    private fun JsonObject.requiredString(name: String): String {
        val value = requiredField(name)
        // Only JSON strings pass. Numbers and booleans are not coerced, even though asString would
        // convert them.
        require(value.isJsonPrimitive && value.asJsonPrimitive.isString) { "Card index string is invalid" }
        return value.asString
    }

    private fun JsonObject.nullableString(name: String): String? {
        val value = requiredField(name)
        // An explicit null becomes Kotlin null, but the key itself must still be present.
        if (value is JsonNull) return null
        require(value.isJsonPrimitive && value.asJsonPrimitive.isString) {
            "Card index nullable string is invalid"
        }
        return value.asString
    }

    private fun JsonObject.readInt(name: String): Int {
        // readLong already guarantees a non-negative value, so only the upper bound is checked.
        // For example, 2147483648 is rejected.
        val value = readLong(name)
        require(value <= Int.MAX_VALUE) { "Card index integer is outside 32-bit range" }
        return value.toInt()
    }

    private fun JsonObject.readLong(name: String): Long {
        val value = requiredField(name)
        require(value.isJsonPrimitive && value.asJsonPrimitive.isNumber) {
            "Card index integer is invalid"
        }
        // The number's text is checked rather than its parsed value, so forms like 1.0 or 1e3 fail
        // the regex instead of being converted.
        val lexical = value.asString
        require(UNSIGNED_INTEGER.matches(lexical)) { "Card index integer is not canonical" }
        // A canonical digit string can still exceed Long range, as 9223372036854775808 does.
        // toLongOrNull returns null there, which becomes this exception.
        return lexical.toLongOrNull()
            ?: throw IllegalArgumentException("Card index integer is outside 64-bit range")
    }

    private fun JsonObject.addNullable(name: String, value: String?) {
        if (value == null) add(name, JsonNull.INSTANCE) else addProperty(name, value)
    }

    // Walks the document with a strict reader to reject duplicate fields, trailing content
    // and documents that are too deep or have too many tokens.
    private fun requireStrictUniqueJson(text: String) {
        JsonReader(StringReader(text)).use { reader ->
            reader.strictness = Strictness.STRICT
            // Counts every value, containers included, across the whole document.
            var tokens = 0

            fun readValue(depth: Int) {
                // The root is depth 0, so containers may nest 16 levels below it before this
                // fails.
                require(depth <= 16) { "Card index JSON exceeds structural limits" }
                tokens++
                require(tokens <= 100_000) { "Card index JSON exceeds structural limits" }
                when (reader.peek()) {
                    JsonToken.BEGIN_OBJECT -> {
                        reader.beginObject()
                        // Names are tracked per object, so the same key in sibling or nested
                        // objects is allowed.
                        val names = mutableSetOf<String>()
                        while (reader.hasNext()) {
                            val name = reader.nextName()
                            require(names.add(name)) { "Card index JSON contains a duplicate field" }
                            readValue(depth + 1)
                        }
                        reader.endObject()
                    }
                    JsonToken.BEGIN_ARRAY -> {
                        reader.beginArray()
                        while (reader.hasNext()) readValue(depth + 1)
                        reader.endArray()
                    }
                    JsonToken.STRING,
                    JsonToken.NUMBER -> reader.nextString()
                    JsonToken.BOOLEAN -> reader.nextBoolean()
                    JsonToken.NULL -> reader.nextNull()
                    else -> throw IllegalArgumentException("Card index JSON token is invalid")
                }
            }

            readValue(0)
            // Ensures nothing follows the single root value.
            require(reader.peek() == JsonToken.END_DOCUMENT) { "Card index JSON has trailing content" }
        }
    }
}
