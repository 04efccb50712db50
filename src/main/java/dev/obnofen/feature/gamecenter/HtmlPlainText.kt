/*
 * Reduces HTML to display text in one left-to-right scan. At '<' it uses readHtmlTag, at '&' it
 * uses decodeHtmlEntity, and it copies every other character as is. Tags add only a line break or
 * a space to the buffer, and script and style bodies are skipped through findClosingRawTextTag.
 * The raw buffer is then passed through normalizeDisplayWhitespace, which is the only place where
 * whitespace copied from the source is tidied.
 */
package dev.obnofen.feature.gamecenter

/**
 * Converts an HTML fragment to readable plain text: tags are dropped, block-level tags become line breaks,
 * table cells become word boundaries, script and style content is skipped and entities are decoded.
 */
internal fun String.toDisplayPlainText(): String {
    if (isEmpty()) return ""

    val output = StringBuilder(length)
    var index = 0
    while (index < length) {
        when (this[index]) {
            '<' -> {
                // A null tag means the '<' does not start a readable tag; for example, "1 < 2" has
                // no '>' and keeps its '<' as text.
                val tag = readHtmlTag(this, index)
                if (tag == null) {
                    output.append('<')
                    index += 1
                    continue
                }

                if (!tag.isClosing && !tag.isSelfClosing && tag.name in RAW_TEXT_TAGS) {
                    appendLineBreak(output)
                    // Without a matching closing tag, everything after the opening tag is skipped.
                    val rawTextEnd = findClosingRawTextTag(this, tag.name, tag.endIndex + 1) ?: return normalizeDisplayWhitespace(output)
                    index = rawTextEnd.endIndex + 1
                    continue
                }

                when {
                    // "<p>Hi</p><p>Yo</p>" gives "Hi\nYo": the first <p> adds nothing to empty
                    // output, and the second <p> adds nothing after the break from </p>.
                    tag.name in LINE_BREAK_TAGS || tag.name in BLOCK_TAGS -> appendLineBreak(output)
                    // "<td>A</td><td>B</td>" gives "A B" once the trailing space is trimmed.
                    tag.name in CELL_TAGS -> appendWordBoundary(output)
                }
                // Every other tag, including unknown tags, comments and declarations, is dropped
                // without a trace.
                index = tag.endIndex + 1
            }
            '&' -> {
                val entity = decodeHtmlEntity(this, index)
                // For example, "AT&T rules; ok" finds a ';', but "T rules" is no known entity, so
                // the '&' stays as text.
                if (entity == null) {
                    output.append('&')
                    index += 1
                } else {
                    output.append(entity.value)
                    index = entity.endIndex + 1
                }
            }
            else -> {
                output.append(this[index])
                index += 1
            }
        }
    }

    return normalizeDisplayWhitespace(output)
}

private fun readHtmlTag(text: String, startIndex: Int): HtmlTag? {
    if (text[startIndex] != '<') return null
    // Comments are matched before the search for '>', because a comment body may contain '>'. An
    // unterminated comment runs to the end of the text, and commentEnd + 2 points at the '>' of
    // "-->".
    if (text.regionMatches(startIndex, "<!--", 0, 4)) {
        val commentEnd = text.indexOf("-->", startIndex + 4)
        return HtmlTag("#comment", isClosing = false, isSelfClosing = true, endIndex = if (commentEnd >= 0) commentEnd + 2 else text.lastIndex)
    }

    val endIndex = findHtmlTagEnd(text, startIndex + 1) ?: return null
    var cursor = startIndex + 1
    // Whitespace is allowed after '<' and after '/', so "< / p >" reads as a closing p.
    while (cursor < endIndex && text[cursor].isWhitespace()) cursor += 1
    val isClosing = cursor < endIndex && text[cursor] == '/'
    if (isClosing) cursor += 1
    while (cursor < endIndex && text[cursor].isWhitespace()) cursor += 1
    // "<>" and "</>" give null, so their '<' is kept as text.
    if (cursor >= endIndex) return null
    // "<!DOCTYPE html>" and "<?xml ...?>" become self-closing declarations and are dropped.
    if (text[cursor] == '!' || text[cursor] == '?') return HtmlTag("#declaration", isClosing, isSelfClosing = true, endIndex = endIndex)
    // A name must start with an ASCII letter; "<3 b>" gives null.
    if (!text[cursor].isAsciiLetter()) return null

    val nameStart = cursor
    cursor += 1
    while (cursor < endIndex && text[cursor].isHtmlNameCharacter()) cursor += 1
    val name = text.substring(nameStart, cursor).lowercase()
    val raw = text.substring(startIndex + 1, endIndex)
    // The tag counts as self-closing when the last non-space character before '>' is '/', as in
    // "<br/>" or "<img src=x />".
    return HtmlTag(name, isClosing, isSelfClosing = raw.trimEnd().endsWith('/'), endIndex = endIndex)
}

// Finds the '>' that ends a tag, ignoring any inside quoted attribute values; gives up after MaxTagLength chars.
private fun findHtmlTagEnd(text: String, contentStart: Int): Int? {
    var quote: Char? = null
    var cursor = contentStart
    while (cursor < text.length && cursor - contentStart <= MaxTagLength) {
        val char = text[cursor]
        when {
            // A '>' inside quotes does not end the tag: "<a title='1>2'>" ends at the final '>'.
            quote != null && char == quote -> quote = null
            quote == null && (char == '\'' || char == '"') -> quote = char
            quote == null && char == '>' -> return cursor
        }
        cursor += 1
    }
    return null
}

/**
 * A match must also parse as a closing tag of the same name; "</scripts>" reads as "scripts" and
 * is passed over by moving two characters past "</".
 */
private fun findClosingRawTextTag(text: String, name: String, startIndex: Int): HtmlTag? {
    var cursor = startIndex
    while (cursor < text.length) {
        val candidate = text.indexOf("</$name", cursor, ignoreCase = true)
        if (candidate < 0) return null
        val tag = readHtmlTag(text, candidate)
        if (tag?.isClosing == true && tag.name == name) return tag
        cursor = candidate + 2
    }
    return null
}

private fun decodeHtmlEntity(text: String, startIndex: Int): DecodedEntity? {
    // The ';' must lie within MaxEntityLength characters of the '&', and "&;" is rejected.
    val semicolon = text.indexOf(';', startIndex + 1)
    if (semicolon < 0 || semicolon - startIndex > MaxEntityLength) return null
    val body = text.substring(startIndex + 1, semicolon)
    if (body.isEmpty()) return null

    val decoded = when {
        // "#x" is tested before '#'; otherwise "&#x41;" would be read as decimal and fail.
        // "&#x41;" and "&#65;" both give "A".
        body.startsWith("#x", ignoreCase = true) -> decodeCodePoint(body.drop(2), radix = 16)
        body.startsWith('#') -> decodeCodePoint(body.drop(1), radix = 10)
        else -> NAMED_ENTITIES[body.lowercase()]
    } ?: return null

    return DecodedEntity(decoded, semicolon)
}

// Rejects NUL and UTF-16 surrogate code points.
private fun decodeCodePoint(value: String, radix: Int): String? {
    if (value.isEmpty()) return null
    val codePoint = value.toIntOrNull(radix) ?: return null
    // isValidCodePoint rejects values above the Unicode maximum and negative ones, and toChars
    // gives a surrogate pair for values above 0xFFFF.
    return if (Character.isValidCodePoint(codePoint) && codePoint != 0 && codePoint !in 0xD800..0xDFFF) {
        String(Character.toChars(codePoint))
    } else {
        null
    }
}

// Collapses runs of whitespace to single spaces, keeps single line breaks and drops control characters.
private fun normalizeDisplayWhitespace(source: StringBuilder): String {
    val normalized = StringBuilder(source.length)
    var pendingSpace = false
    for (char in source) {
        when {
            // Both '\r' and '\n' count as breaks. In "\r\n" the second character adds nothing,
            // because the output already ends in '\n'.
            char == '\n' || char == '\r' -> {
                // Spaces before a break are removed, so "a  \n\n b" becomes "a\nb".
                while (normalized.isNotEmpty() && normalized.last() == ' ') {
                    normalized.setLength(normalized.length - 1)
                }
                if (normalized.isNotEmpty() && normalized.last() != '\n') normalized.append('\n')
                pendingSpace = false
            }
            // This is checked before isISOControl, so a tab becomes a space instead of being
            // dropped.
            char.isWhitespace() -> pendingSpace = true
            char.isISOControl() -> Unit
            else -> {
                // A pending space is dropped at the start of the output and right after a line
                // break.
                if (pendingSpace && normalized.isNotEmpty() && normalized.last() != '\n') normalized.append(' ')
                normalized.append(char)
                pendingSpace = false
            }
        }
    }
    return normalized.toString().trim()
}

private fun appendLineBreak(output: StringBuilder) {
    // This never starts the output with a break and never doubles one.
    if (output.isNotEmpty() && output.last() != '\n') output.append('\n')
}

private fun appendWordBoundary(output: StringBuilder) {
    if (output.isNotEmpty() && !output.last().isWhitespace()) output.append(' ')
}

private fun Char.isAsciiLetter(): Boolean = this in 'a'..'z' || this in 'A'..'Z'

private fun Char.isHtmlNameCharacter(): Boolean = isAsciiLetter() || this in '0'..'9' || this == ':' || this == '-'

/**
 * The whole content of these tags is skipped, not only the tags themselves.
 */
private val RAW_TEXT_TAGS = setOf("script", "style")

private val LINE_BREAK_TAGS = setOf("br", "hr")

private val BLOCK_TAGS = setOf(
    "address", "article", "aside", "blockquote", "dd", "details", "div", "dl", "dt",
    "figcaption", "figure", "footer", "h1", "h2", "h3", "h4", "h5", "h6", "header",
    "li", "main", "nav", "ol", "p", "pre", "section", "summary", "table", "tbody",
    "tfoot", "thead", "tr", "ul",
)

private val CELL_TAGS = setOf("td", "th")

private val NAMED_ENTITIES: Map<String, String> = mapOf(
    "amp" to "&",
    "apos" to "'",
    "bull" to "\u2022",
    "cent" to "\u00A2",
    "copy" to "\u00A9",
    "deg" to "\u00B0",
    "divide" to "\u00F7",
    "emsp" to " ",
    "ensp" to " ",
    "euro" to "\u20AC",
    "gt" to ">",
    "hellip" to "\u2026",
    "laquo" to "\u00AB",
    "ldquo" to "\u201C",
    "lsquo" to "\u2018",
    "lt" to "<",
    "mdash" to "\u2014",
    "micro" to "\u00B5",
    "middot" to "\u00B7",
    "nbsp" to " ",
    "ndash" to "\u2013",
    "plusmn" to "\u00B1",
    "pound" to "\u00A3",
    "quot" to "\"",
    "raquo" to "\u00BB",
    "rdquo" to "\u201D",
    "reg" to "\u00AE",
    "rsquo" to "\u2019",
    "thinsp" to " ",
    "times" to "\u00D7",
    "trade" to "\u2122",
    "yen" to "\u00A5",
)

/**
 * This caps how far findHtmlTagEnd looks for '>'; a longer tag is left as literal text.
 */
private const val MaxTagLength = 8 * 1024

private const val MaxEntityLength = 32
