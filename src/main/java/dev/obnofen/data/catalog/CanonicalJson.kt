/*
 * Serializes nested Kotlin values into one canonical JSON string and can hash that string. A
 * recursive walk dispatches each value to a number, string, object or array writer, and all of
 * them append into one shared StringBuilder. Object keys are sorted by UTF-16 code unit and
 * numbers use the ECMAScript form, so equal inputs give identical text and identical hashes. parse
 * reads JSON text back.
 */
package dev.obnofen.data.catalog

import java.math.BigDecimal
import java.security.MessageDigest
import kotlin.math.min

/**
 * Internal JSON canonicalizer modeled on RFC 8785.
 */
internal object CanonicalJson {
    
    fun canonicalize(element: Any?): String {
        val builder = StringBuilder()
        appendCanonical(element, builder)
        return builder.toString()
    }

    fun canonicalizeToUtf8Bytes(element: Any?): ByteArray {
        return canonicalize(element).toByteArray(Charsets.UTF_8)
    }

    /**
     * Returns 64 lowercase hex characters, two per digest byte, computed over the UTF-8 bytes of
     * the canonical text.
     */
    fun sha256Hex(element: Any?): String {
        val bytes = canonicalizeToUtf8Bytes(element)
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Recursion goes through map values and iterable items; any type not listed, such as Char,
     * throws.
     */
    private fun appendCanonical(element: Any?, builder: StringBuilder) {
        when (element) {
            null -> builder.append("null")
            is Boolean -> builder.append(if (element) "true" else "false")
            is Byte, is Short, is Int, is Long -> builder.append(element.toString())
            is Float -> appendNumber(element.toDouble(), builder)
            is Double -> appendNumber(element, builder)
            is CharSequence -> appendString(element.toString(), builder)
            is Map<*, *> -> appendObject(element, builder)
            is Iterable<*> -> appendArray(element, builder)
            is Array<*> -> appendArray(element.asIterable(), builder)
            else -> throw IllegalArgumentException("Unsupported type for canonical JSON: ${element::class.java}")
        }
    }

    private fun appendNumber(value: Double, builder: StringBuilder) {
        if (!value.isFinite()) {
            throw IllegalArgumentException("Non-finite numbers (NaN/Infinity) are disallowed by RFC 8785")
        }
        if (value == 0.0) {
            builder.append("0") // Handle both 0.0 and -0.0
            return
        }
        
        // Integral values within the exactly representable integer range
        if (value == kotlin.math.floor(value) && value >= -9007199254740991.0 && value <= 9007199254740991.0) {
            // For example, 3.0 becomes 3; 9007199254740991 is 2^53 - 1, so larger integral doubles
            // fall through to the ECMAScript formatter.
            builder.append(value.toLong().toString())
            return
        }
        
        // Other values use the ECMAScript number form required by RFC 8785.
        builder.append(formatEcmaScript(value))
    }

    private fun formatEcmaScript(value: Double): String {
        // Double.toString, then stripTrailingZeros, gives digits and a scale, and n is the decimal
        // point position: 1.5 gives digits 15, k 2, scale 1, n 1, output 1.5.
        val decimal = BigDecimal(value.toString()).stripTrailingZeros()
        val digits = decimal.unscaledValue().abs().toString()
        val k = digits.length
        val n = k - decimal.scale()
        val sign = if (value < 0) "-" else ""
        val body = when {
            // Integers up to 21 digits are zero-padded, points inside the digits split them, and
            // small values get leading zeros: 0.000001 gives digits 1, n -5, so 0.000001.
            n in k..21 -> digits + "0".repeat(n - k)
            n in 1..21 -> digits.substring(0, n) + "." + digits.substring(n)
            n in -5..0 -> "0." + "0".repeat(-n) + digits
            else -> {
                // All other values use exponent form with e = n - 1: 1e21 gives digits 1, n 22, so
                // 1e+21, and 1e-7 gives n -6, so 1e-7.
                val e = n - 1
                val exp = "e" + (if (e < 0) "-" else "+") + kotlin.math.abs(e)
                if (k == 1) digits + exp else digits.substring(0, 1) + "." + digits.substring(1) + exp
            }
        }
        return sign + body
    }

    private fun appendString(string: String, builder: StringBuilder) {
        builder.append('"')
        for (char in string) {
            when (char) {
                '"' -> builder.append("\\\"")
                '\\' -> builder.append("\\\\")
                '\b' -> builder.append("\\b")
                '\u000C' -> builder.append("\\f")
                '\n' -> builder.append("\\n")
                '\r' -> builder.append("\\r")
                '\t' -> builder.append("\\t")
                else -> {
                    if (char.code < 0x20) {
                        builder.append(String.format("\\u%04x", char.code))
                    } else {
                        builder.append(char)
                    }
                }
            }
        }
        builder.append('"')
    }

    private fun appendObject(map: Map<*, *>, builder: StringBuilder) {
        builder.append('{')
        
        val sortedEntries = map.entries
            .map { (k, v) -> 
                val key = k as? String ?: k?.toString() ?: throw IllegalArgumentException("Object keys cannot be null")
                key to v 
            }
            // Sort by UTF-16 code units as mandated by RFC 8785
            .sortedWith { a, b -> compareUtf16(a.first, b.first) }
            
        var first = true
        for ((key, value) in sortedEntries) {
            if (!first) builder.append(',')
            first = false
            appendString(key, builder)
            builder.append(':')
            appendCanonical(value, builder)
        }
        
        builder.append('}')
    }

    private fun appendArray(iterable: Iterable<*>, builder: StringBuilder) {
        builder.append('[')
        var first = true
        for (item in iterable) {
            if (!first) builder.append(',')
            first = false
            appendCanonical(item, builder)
        }
        builder.append(']')
    }

    private fun compareUtf16(a: String, b: String): Int {
        val minLen = min(a.length, b.length)
        for (i in 0 until minLen) {
            val ca = a[i]
            val cb = b[i]
            if (ca != cb) {
                // Char comparison is by UTF-16 code unit, so surrogate pairs sort by their high
                // surrogate rather than by code point; a prefix sorts before the longer key.
                return ca.compareTo(cb)
            }
        }
        return a.length.compareTo(b.length)
    }

    /**
     * The whole input must be one value; anything other than whitespace after it throws, quoting
     * the next character.
     */
    fun parse(json: String): Any? {
        val parser = JsonParser(json)
        val result = parser.parseValue()
        parser.skipWhitespace()
        if (parser.hasMore()) {
            throw IllegalArgumentException("Unexpected trailing characters in JSON: '${parser.peek()}'")
        }
        return result
    }
}
