/*
 * Turns raw response bytes into a bounded tree of JSON values and provides checked accessors over
 * that tree. parseJson first decodes the bytes as strict UTF-8. readJsonValue then walks the Gson
 * reader recursively and shares one JsonBudget node counter across the whole document. Any syntax,
 * shape or size problem ends in a SaveClientProtocolException of kind INVALID_RESPONSE. The
 * accessors throw the same exception when a value has the wrong type or exceeds the caller's
 * limit. Numbers are kept only as Long integers.
 */
package dev.obnofen.data.saveclient

import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.StringReader
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

/**
 * Only plain integers match, with no plus sign, leading zero, fraction or exponent, so "007" and
 * "1e3" are refused.
 */
private val INTEGER = Regex("-?(?:0|[1-9][0-9]*)")

internal val ERROR_CODE = Regex("[A-Z][A-Z0-9_]{1,63}")

internal fun invalidResponse(): Nothing = throw SaveClientProtocolException(
    SaveVaultFailureKind.INVALID_RESPONSE,
)

internal fun protocolFailure(): Nothing = throw SaveClientProtocolException(
    SaveVaultFailureKind.UNSUPPORTED_PROTOCOL,
)

internal fun JsonValue.asObject(): JsonObjectValue = this as? JsonObjectValue ?: invalidResponse()

internal fun JsonValue.asArray(maximumItems: Int): List<JsonValue> {
    val array = this as? JsonArrayValue ?: invalidResponse()
    if (array.values.size > maximumItems) invalidResponse()
    return array.values
}

internal fun JsonValue.asString(maximumLength: Int): String {
    val string = (this as? JsonStringValue)?.value ?: invalidResponse()
    if (string.length > maximumLength) invalidResponse()
    return string
}

internal fun JsonValue.asLong(): Long {
    val value = this as? JsonNumberValue ?: invalidResponse()
    return value.value
}

/**
 * A Long outside the Int range gives null: 2147483648 truncates to -2147483648, which differs from
 * the original.
 */
internal fun Long.toIntOrNullExact(): Int? = toInt().takeIf { int -> int.toLong() == this }

// Accepts only non-empty, well-formed UTF-8 holding a single strict JSON document.
internal fun ByteArray.parseJson(): JsonValue {
    if (isEmpty()) invalidResponse()
    // REPORT makes malformed or unmappable bytes throw instead of being replaced, so bad UTF-8
    // fails the whole parse.
    val text = try {
        StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(this))
            .toString()
    } catch (_: Exception) {
        invalidResponse()
    }
    return try {
        JsonReader(StringReader(text)).use { reader ->
            reader.strictness = Strictness.STRICT
            val budget = JsonBudget()
            readJsonValue(reader, depth = 0, budget = budget).also {
                // Content after the first complete value, such as a second document, is rejected.
                if (reader.peek() != JsonToken.END_DOCUMENT) invalidResponse()
            }
        }
    } catch (error: SaveClientProtocolException) {
        // Rethrown as is so the generic branch below does not replace the failure kind set by
        // nested checks.
        throw error
    } catch (_: Exception) {
        invalidResponse()
    }
}

// Bounds nesting depth, total node count, array size, field name and string length.
private fun readJsonValue(
    reader: JsonReader,
    depth: Int,
    budget: JsonBudget,
): JsonValue {
    // The root has depth 0, so values at depths 0 through 32 are accepted.
    if (depth > 32) invalidResponse()
    // The counter is shared through recursion, so the 300,000 limit covers the entire document.
    budget.nodes += 1
    if (budget.nodes > 300_000) invalidResponse()
    return when (reader.peek()) {
        JsonToken.BEGIN_OBJECT -> {
            reader.beginObject()
            val fields = linkedMapOf<String, JsonValue>()
            while (reader.hasNext()) {
                val name = reader.nextName()
                // Duplicate keys are refused rather than letting the later value win.
                if (name.isEmpty() || name.length > 128 || fields.containsKey(name)) invalidResponse()
                fields[name] = readJsonValue(reader, depth + 1, budget)
            }
            reader.endObject()
            JsonObjectValue(fields)
        }
        JsonToken.BEGIN_ARRAY -> {
            reader.beginArray()
            val values = ArrayList<JsonValue>()
            while (reader.hasNext()) {
                // The check runs before adding, which caps an array at 100,000 items.
                if (values.size >= 100_000) invalidResponse()
                values += readJsonValue(reader, depth + 1, budget)
            }
            reader.endArray()
            JsonArrayValue(values)
        }
        JsonToken.STRING -> {
            val value = reader.nextString()
            if (value.length > 65_536) invalidResponse()
            JsonStringValue(value)
        }
        JsonToken.NUMBER -> {
            // The number is read as text so it can be checked against the pattern; toLongOrNull
            // then refuses integers beyond the Long range.
            val value = reader.nextString()
            if (!INTEGER.matches(value)) invalidResponse()
            JsonNumberValue(value.toLongOrNull() ?: invalidResponse())
        }
        JsonToken.BOOLEAN -> JsonBooleanValue(reader.nextBoolean())
        JsonToken.NULL -> {
            reader.nextNull()
            JsonNullValue
        }
        else -> invalidResponse()
    }
}
