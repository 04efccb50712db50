/*
 * Parses a size-bounded UTF-8 byte array into a JSON object in two passes: a strict streaming read
 * checks structure, then Gson builds the tree from the same decoded text. The streaming pass
 * rejects duplicate field names within any one object, nesting past the depth limit, too many
 * values, and trailing content. It must run before parsing, because the tree parser would
 * otherwise let a repeated name silently overwrite the earlier one.
 */
package dev.obnofen.data.transfer

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.StringReader
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.LinkedHashSet
import kotlin.jvm.internal.Ref

internal object StrictArchiveJson {
    fun objectRoot(bytes: ByteArray, maximumBytes: Int, label: String): JsonObject {
        // Both an empty array and one over maximumBytes fail here, before any decoding.
        require(bytes.isNotEmpty() && bytes.size <= maximumBytes) { "$label byte size is invalid" }
        // With REPORT, a malformed byte sequence throws from decode rather than being replaced.
        val content = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
        requireUniqueJson(content, label)
        val root = try {
            JsonParser.parseString(content)
        } catch (e: Exception) {
            throw IllegalArgumentException("$label is not strict JSON")
        }
        return root.strictObject(label)
    }

    /**
     * A Ref.IntRef is one mutable counter shared by every recursive call, so the token limit
     * covers the whole document rather than one branch.
     */
    private fun requireUniqueJson(content: String, label: String) {
        try {
            JsonReader(StringReader(content)).use { reader ->
                reader.setStrictness(Strictness.STRICT)
                val counter = Ref.IntRef()
                readValue(counter, reader, label, depth = 0)
                require(reader.peek() == JsonToken.END_DOCUMENT) { "$label has trailing content" }
            }
        } catch (error: IllegalArgumentException) {
            throw error
        } catch (e: Exception) {
            throw IllegalArgumentException("$label is not strict JSON")
        }
    }

    private fun readValue(counter: Ref.IntRef, reader: JsonReader, label: String, depth: Int) {
        // Nesting depth and total token count are bounded.
        require(depth <= 32) { "$label exceeds structural limits" }
        // Every value counts once, containers included; field names do not.
        counter.element += 1
        require(counter.element <= 5_000_000) { "$label exceeds structural limits" }
        when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> {
                reader.beginObject()
                // The set is created per object, so the same name in two sibling objects is
                // accepted.
                val names = LinkedHashSet<String>()
                while (reader.hasNext()) {
                    val name = reader.nextName()
                    require(names.add(name)) { "$label contains a duplicate field" }
                    readValue(counter, reader, label, depth + 1)
                }
                reader.endObject()
            }
            JsonToken.BEGIN_ARRAY -> {
                reader.beginArray()
                while (reader.hasNext()) readValue(counter, reader, label, depth + 1)
                reader.endArray()
            }
            // Numbers are consumed as strings, so large values cannot overflow here.
            JsonToken.STRING, JsonToken.NUMBER -> reader.nextString()
            JsonToken.BOOLEAN -> reader.nextBoolean()
            JsonToken.NULL -> reader.nextNull()
            else -> error("Invalid JSON token")
        }
    }
}
