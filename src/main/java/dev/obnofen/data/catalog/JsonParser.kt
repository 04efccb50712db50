package dev.obnofen.data.catalog

/**
 * Reads one JSON value for [CanonicalJson.parse]: objects become ordered maps, arrays lists,
 * integers Long (Double beyond the Long range) and other numbers Double.
 */
internal class JsonParser(private val text: String) {
    private var index = 0

    fun hasMore(): Boolean = index < text.length

    fun peek(): Char = text[index]

    fun skipWhitespace() {
        while (hasMore() && peek() in " \t\n\r") index++
    }

    fun parseValue(): Any? {
        skipWhitespace()
        require(hasMore()) { "Unexpected end of JSON" }
        return when (peek()) {
            '{' -> parseObject()
            '[' -> parseArray()
            '"' -> parseString()
            't' -> literal("true", true)
            'f' -> literal("false", false)
            'n' -> literal("null", null)
            else -> parseNumber()
        }
    }

    private fun parseObject(): Map<String, Any?> {
        val result = LinkedHashMap<String, Any?>()
        index++
        skipWhitespace()
        if (hasMore() && peek() == '}') {
            index++
            return result
        }
        while (true) {
            skipWhitespace()
            require(hasMore() && peek() == '"') { "Expected a string key at $index" }
            val key = parseString()
            skipWhitespace()
            expect(':')
            result[key] = parseValue()
            skipWhitespace()
            if (hasMore() && peek() == ',') {
                index++
                continue
            }
            expect('}')
            return result
        }
    }

    private fun parseArray(): List<Any?> {
        val result = ArrayList<Any?>()
        index++
        skipWhitespace()
        if (hasMore() && peek() == ']') {
            index++
            return result
        }
        while (true) {
            result += parseValue()
            skipWhitespace()
            if (hasMore() && peek() == ',') {
                index++
                continue
            }
            expect(']')
            return result
        }
    }

    private fun parseString(): String {
        index++
        val builder = StringBuilder()
        while (true) {
            require(hasMore()) { "Unterminated string" }
            val char = text[index++]
            when {
                char == '"' -> return builder.toString()
                char == '\\' -> {
                    require(hasMore()) { "Unterminated escape" }
                    when (val escaped = text[index++]) {
                        '"', '\\', '/' -> builder.append(escaped)
                        'b' -> builder.append('\b')
                        'f' -> builder.append('\u000C')
                        'n' -> builder.append('\n')
                        'r' -> builder.append('\r')
                        't' -> builder.append('\t')
                        'u' -> {
                            require(index + 4 <= text.length) { "Truncated unicode escape" }
                            builder.append(text.substring(index, index + 4).toInt(16).toChar())
                            index += 4
                        }
                        else -> throw IllegalArgumentException("Invalid escape '\\$escaped'")
                    }
                }
                char < ' ' -> throw IllegalArgumentException("Control character in string at ${index - 1}")
                else -> builder.append(char)
            }
        }
    }

    private fun parseNumber(): Number {
        val start = index
        while (hasMore() && peek() in "+-0123456789.eE") index++
        val token = text.substring(start, index)
        require(token.isNotEmpty()) { "Unexpected character '${text[start]}' at $start" }
        val integral = token.none { it == '.' || it == 'e' || it == 'E' }
        return (if (integral) token.toLongOrNull() else null)
            ?: token.toDoubleOrNull()?.takeIf { it.isFinite() }
            ?: throw IllegalArgumentException("Invalid number '$token'")
    }

    private fun literal(word: String, value: Any?): Any? {
        require(text.startsWith(word, index)) { "Unexpected token at $index" }
        index += word.length
        return value
    }

    private fun expect(char: Char) {
        require(hasMore() && peek() == char) { "Expected '$char' at $index" }
        index++
    }
}
