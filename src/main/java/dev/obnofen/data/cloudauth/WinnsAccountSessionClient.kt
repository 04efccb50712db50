package dev.obnofen.data.cloudauth

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStreamReader

/**
 * Allows 3 to 64 characters, and any of them may come first.
 */
val WINNS_USERNAME = Regex("[A-Za-z0-9._-]{3,64}")

/**
 * Allows 1 to 96 characters, and the first must be a letter or digit.
 */
val WINNS_USER_ID = Regex("[A-Za-z0-9][A-Za-z0-9._:@-]{0,95}")

/**
 * Allows 16 to 96 characters, so short device IDs are rejected.
 */
val WINNS_DEVICE_ID = Regex("[A-Za-z0-9][A-Za-z0-9._:@-]{15,95}")

// Accepts only a single flat JSON object of strings, booleans, integers and nulls.
internal fun parseStrictAuthObject(bytes: ByteArray): StrictAuthJsonObject {
    // An empty body is rejected before any reader is built.
    if (bytes.isEmpty()) throw AuthProtocolException(invalidResponseFailure())
    return try {
        JsonReader(InputStreamReader(ByteArrayInputStream(bytes), Charsets.UTF_8)).use { reader ->
            reader.isLenient = false
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                throw AuthProtocolException(invalidResponseFailure())
            }
            reader.beginObject()
            val values = linkedMapOf<String, Any?>()
            while (reader.hasNext()) {
                val name = reader.nextName()
                // Duplicate keys fail rather than letting a later value replace an earlier one.
                if (name.length > 128 || name in values) {
                    throw AuthProtocolException(invalidResponseFailure())
                }
                // Nested objects and arrays reach else and fail, which keeps the object flat.
                values[name] = when (reader.peek()) {
                    JsonToken.STRING -> reader.nextString().also {
                        if (it.length > 4096) {
                            throw AuthProtocolException(invalidResponseFailure())
                        }
                    }
                    JsonToken.BOOLEAN -> reader.nextBoolean()
                    JsonToken.NUMBER -> {
                        // Reads the literal text so that values such as 1.0 or 1e3 are rejected
                        // rather than converted.
                        val textValue = reader.nextString()
                        if (!Regex("-?[0-9]+").matches(textValue)) {
                            throw AuthProtocolException(invalidResponseFailure())
                        }
                        // Digits beyond the Long range, such as 9223372036854775808, fail here.
                        textValue.toLongOrNull() ?: throw AuthProtocolException(invalidResponseFailure())
                    }
                    // The key is still recorded with a null value, and requireExactly counts it.
                    JsonToken.NULL -> reader.nextNull().let { null }
                    else -> throw AuthProtocolException(invalidResponseFailure())
                }
            }
            reader.endObject()
            // Any content after the closing brace fails.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw AuthProtocolException(invalidResponseFailure())
            }
            StrictAuthJsonObject(values)
        }
    } catch (error: AuthProtocolException) {
        throw error
    } catch (_: Exception) {
        throw AuthProtocolException(invalidResponseFailure())
    }
}

internal fun invalidInputFailure(): WinnsAccountFailure =
    WinnsAccountFailure(WinnsAccountFailureCode.INVALID_INPUT, false)

internal fun storageFailure(): WinnsAccountFailure =
    WinnsAccountFailure(WinnsAccountFailureCode.STORAGE_FAILED, false)

internal fun invalidResponseFailure(): WinnsAccountFailure =
    WinnsAccountFailure(WinnsAccountFailureCode.INVALID_RESPONSE, false)

/**
 * Throws on any character outside printable ASCII, such as a tab or é, and bytes written before
 * that character stay in the stream.
 */
internal fun ByteArrayOutputStream.writeAscii(value: String) {
    value.forEach {
        require(it.code in 0x20..0x7e)
        write(it.code)
    }
}

/**
 * Writes the value quoted and UTF-8 encoded, and escapes only quote and backslash.
 */
private fun ByteArrayOutputStream.writeJsonString(value: CharSequence) {
    write('"'.code)
    var index = 0
    while (index < value.length) {
        when (val character = value[index]) {
            '"', '\\' -> {
                write('\\'.code)
                write(character.code)
                index += 1
            }
            else -> {
                // U+0000 to U+001F and U+007F to U+009F throw instead of being escaped.
                require(!Character.isISOControl(character)) { "Control character in JSON value" }
                val codePoint = if (Character.isHighSurrogate(character)) {
                    // A surrogate pair becomes one code point, so U+1F600 is written as F0 9F 98
                    // 80.
                    require(index + 1 < value.length && value[index + 1].isLowSurrogate()) { "Unpaired surrogate" }
                    Character.toCodePoint(character, value[index + 1]).also { index += 2 }
                } else {
                    require(!character.isLowSurrogate()) { "Unpaired surrogate" }
                    character.code.also { index += 1 }
                }
                when {
                    codePoint < 0x80 -> write(codePoint)
                    // For example, é (U+00E9) is written as C3 A9.
                    codePoint < 0x800 -> {
                        write(0xc0 or (codePoint shr 6))
                        write(0x80 or (codePoint and 0x3f))
                    }
                    codePoint < 0x10000 -> {
                        write(0xe0 or (codePoint shr 12))
                        write(0x80 or ((codePoint shr 6) and 0x3f))
                        write(0x80 or (codePoint and 0x3f))
                    }
                    else -> {
                        write(0xf0 or (codePoint shr 18))
                        write(0x80 or ((codePoint shr 12) and 0x3f))
                        write(0x80 or ((codePoint shr 6) and 0x3f))
                        write(0x80 or (codePoint and 0x3f))
                    }
                }
            }
        }
    }
    write('"'.code)
}

/**
 * Applies the same escaping, validation and encoding to a CharArray.
 */
private fun ByteArrayOutputStream.writeJsonString(value: CharArray) {
    write('"'.code)
    var index = 0
    while (index < value.size) {
        when (val character = value[index]) {
            '"', '\\' -> {
                write('\\'.code)
                write(character.code)
                index += 1
            }
            else -> {
                require(!Character.isISOControl(character)) { "Control character in JSON value" }
                val codePoint = if (Character.isHighSurrogate(character)) {
                    require(index + 1 < value.size && value[index + 1].isLowSurrogate()) { "Unpaired surrogate" }
                    Character.toCodePoint(character, value[index + 1]).also { index += 2 }
                } else {
                    require(!character.isLowSurrogate()) { "Unpaired surrogate" }
                    character.code.also { index += 1 }
                }
                when {
                    codePoint < 0x80 -> write(codePoint)
                    codePoint < 0x800 -> {
                        write(0xc0 or (codePoint shr 6))
                        write(0x80 or (codePoint and 0x3f))
                    }
                    codePoint < 0x10000 -> {
                        write(0xe0 or (codePoint shr 12))
                        write(0x80 or ((codePoint shr 6) and 0x3f))
                        write(0x80 or (codePoint and 0x3f))
                    }
                    else -> {
                        write(0xf0 or (codePoint shr 18))
                        write(0x80 or ((codePoint shr 12) and 0x3f))
                        write(0x80 or ((codePoint shr 6) and 0x3f))
                        write(0x80 or (codePoint and 0x3f))
                    }
                }
            }
        }
    }
    write('"'.code)
}
