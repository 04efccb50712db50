package dev.obnofen.data.cloudauth

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

// Parses a single JSON object whose values are only strings, booleans, integers or null.
private fun parseFlatObject(bytes: ByteArray): FlatJsonObject {
    // Empty input is refused up front instead of surfacing as an end-of-input error from the
    // reader.
    if (bytes.isEmpty()) BaiduBrokerClient.invalidResponse()
    return try {
        JsonReader(InputStreamReader(bytes.inputStream(), StandardCharsets.UTF_8)).use { reader ->
            reader.isLenient = false
            if (reader.peek() != JsonToken.BEGIN_OBJECT) BaiduBrokerClient.invalidResponse()
            reader.beginObject()
            val values = LinkedHashMap<String, Any?>()
            while (reader.hasNext()) {
                val field = reader.nextName()
                // Duplicate keys fail rather than letting the later value win.
                if (field.length > 128 || values.containsKey(field)) BaiduBrokerClient.invalidResponse()
                val value = when (reader.peek()) {
                    JsonToken.STRING -> reader.nextString().also {
                        if (it.length > 4096) BaiduBrokerClient.invalidResponse()
                    }
                    JsonToken.BOOLEAN -> reader.nextBoolean()
                    JsonToken.NUMBER -> {
                        val raw = reader.nextString()
                        // Only plain integers that fit a Long pass, so "1.5", "1e3" and anything
                        // past Long range are all rejected.
                        val integer = Regex("-?[0-9]+").takeIf { it.matches(raw) }?.let {
                            raw.toLongOrNull()
                        } ?: BaiduBrokerClient.invalidResponse()
                        integer
                    }
                    JsonToken.NULL -> null.also { reader.nextNull() }
                    else -> BaiduBrokerClient.invalidResponse()
                }
                values[field] = value
            }
            reader.endObject()
            // Trailing content after the object, such as a second object, makes the whole response
            // invalid.
            if (reader.peek() != JsonToken.END_DOCUMENT) BaiduBrokerClient.invalidResponse()
            FlatJsonObject(values)
        }
    } catch (failure: BaiduBrokerClient.BrokerProtocolException) {
        // Protocol failures pass through unchanged, and any other reader or decoding error becomes
        // an invalid response.
        throw failure
    } catch (e: Exception) {
        BaiduBrokerClient.invalidResponse()
    }
}
