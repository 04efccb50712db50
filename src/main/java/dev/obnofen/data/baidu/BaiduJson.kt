/*
 * Reads size-capped response bodies and parses them strictly. The bytes are decoded as strict
 * UTF-8 and built into a Gson tree by hand. Numbers keep their original text as BigDecimal, so
 * number() can insist on integer syntax. The text and number helpers fail with MALFORMED_RESPONSE
 * on missing or wrongly typed fields, and digest and requireMd5 produce and check hex digests.
 */
package dev.obnofen.data.baidu

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken

import java.io.InputStream
import java.math.BigDecimal
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest

import kotlin.text.Charsets
import kotlin.text.Regex

// Reads one byte past the limit so an oversized body can be detected.
fun InputStream.readBounded(maximum: Int): ByteArray {
    val bytes = readNBytes(maximum + 1)
    if (bytes.size > maximum) fail(BaiduFailureCode.MALFORMED_RESPONSE)
    return bytes
}

/**
 * Invalid UTF-8 is reported instead of being replaced. The document must be a single object
 * followed by end of input, and any parse error becomes MALFORMED_RESPONSE.
 */
fun parseJson(bytes: ByteArray): JsonObject {
    val text = try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    } catch (error: Exception) {
        fail(BaiduFailureCode.MALFORMED_RESPONSE)
    }
    return try {
        val reader = JsonReader(text.reader())
        reader.strictness = Strictness.STRICT
        readElement(reader, 0).also {
            if (reader.peek() != JsonToken.END_DOCUMENT || !it.isJsonObject) fail(BaiduFailureCode.MALFORMED_RESPONSE)
        }.asJsonObject
    } catch (safe: BaiduProviderException) {
        throw safe
    } catch (error: Exception) {
        fail(BaiduFailureCode.MALFORMED_RESPONSE)
    }
}

// Builds the tree by hand to reject duplicate keys and nesting deeper than 32 levels.
private fun readElement(reader: JsonReader, depth: Int): JsonElement {
    if (depth > 32) fail(BaiduFailureCode.MALFORMED_RESPONSE)
    return when (reader.peek()) {
        JsonToken.BEGIN_OBJECT -> JsonObject().also { output ->
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                if (output.has(name)) fail(BaiduFailureCode.MALFORMED_RESPONSE)
                output.add(name, readElement(reader, depth + 1))
            }
            reader.endObject()
        }
        JsonToken.BEGIN_ARRAY -> JsonArray().also { output ->
            reader.beginArray()
            while (reader.hasNext()) output.add(readElement(reader, depth + 1))
            reader.endArray()
        }
        JsonToken.STRING -> JsonPrimitive(reader.nextString())
        // Building the BigDecimal from the raw token text keeps its exact form, so 12.0 stays 12.0
        // rather than becoming 12.
        JsonToken.NUMBER -> JsonPrimitive(BigDecimal(reader.nextString()))
        JsonToken.BOOLEAN -> JsonPrimitive(reader.nextBoolean())
        JsonToken.NULL -> JsonNull.INSTANCE.also { reader.nextNull() }
        else -> fail(BaiduFailureCode.MALFORMED_RESPONSE)
    }
}

fun JsonObject.text(key: String): String {
    val value = get(key)
    if (value == null || !value.isJsonPrimitive || !value.asJsonPrimitive.isString) fail(BaiduFailureCode.MALFORMED_RESPONSE)
    return value.asString
}

/**
 * Accepts only integer text that fits in a Long: -5 passes, 12.0 and 1E+3 fail the pattern, and
 * 9223372036854775808 fails toLongOrNull.
 */
fun JsonObject.number(key: String): Long {
    val value = get(key)
    if (value == null || !value.isJsonPrimitive || !value.asJsonPrimitive.isNumber) fail(BaiduFailureCode.MALFORMED_RESPONSE)
    val raw = value.asString
    if (!Regex("-?[0-9]+").matches(raw)) fail(BaiduFailureCode.MALFORMED_RESPONSE)
    return raw.toLongOrNull() ?: fail(BaiduFailureCode.MALFORMED_RESPONSE)
}

/**
 * Hashes the bytes with the named algorithm and returns lowercase hex, two digits per byte.
 */
fun digest(algorithm: String, bytes: ByteArray): String =
    MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }

/**
 * Accepts only 32 lowercase hex characters; uppercase hex fails with INVALID_ARGUMENT.
 */
fun requireMd5(value: String): String {
    if (!Regex("[a-f0-9]{32}").matches(value)) fail(BaiduFailureCode.INVALID_ARGUMENT)
    return value
}
